package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class ClientQrParserTest {
    private static final String HEX = "0123456789abcdef0123456789ABCDEF0123456789";

    @Test
    public void acceptsTheThreeFormats() {
        ClientQrParser.ParseResult bare = ClientQrParser.parse(" " + HEX + " ");
        assertTrue(bare.isValid());
        assertEquals(HEX.toUpperCase(), bare.getClientId());
        assertNull(bare.getOfferId());

        ClientQrParser.ParseResult account = ClientQrParser.parse("accountid=12_CARDID=34");
        assertEquals("accountId=12_cardID=34", account.getClientId());

        ClientQrParser.ParseResult pair = ClientQrParser.parse("offerId = 123 ; userHashId=" + HEX);
        assertEquals(HEX.toUpperCase(), pair.getClientId());
        assertEquals(new BigInteger("123"), pair.getOfferIdAsNumber());
    }

    @Test
    public void rejectsIncompleteOrMalformedCodes() {
        assertFalse(ClientQrParser.parse(null).isValid());
        assertFalse(ClientQrParser.parse("0123456789abcdef").isValid());
        assertFalse(ClientQrParser.parse("USERHASHID=" + HEX).isValid());
        assertFalse(ClientQrParser.parse("USERHASHID=" + HEX + ";OFFERID=12a").isValid());
        assertFalse(ClientQrParser.parse("accountId=1_cardId=x").isValid());
        assertEquals("", ClientQrParser.parse("junk").getClientId());
    }
}

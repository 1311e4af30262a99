/*
 * Retrofit interface for two JSON POST calls relative to the client's base URL: createtoken
 * exchanges credentials for a TokenResponse, and action sends a ReceiptRequest with the given
 * token string as the authorization header.
 */
package api;

import com.example.swsdumper.data.net.POJOs.ReceiptRequest;
import com.example.swsdumper.data.net.POJOs.ReceiptResponse;
import com.example.swsdumper.data.net.POJOs.VelnoTraCredentials;
import com.example.swsdumper.data.net.POJOs.TokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface VelnoTraApi {
   @Headers({"Content-Type: application/json"})
   @POST("createtoken")
   Call<TokenResponse> createToken(@Body VelnoTraCredentials credentials);

   @Headers({"Content-Type: application/json"})
   @POST("action")
   Call<ReceiptResponse> postAction(@Header("authorization") String token, @Body ReceiptRequest request);
}

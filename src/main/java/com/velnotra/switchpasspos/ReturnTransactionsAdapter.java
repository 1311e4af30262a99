/*
 * Feeds a RecyclerView with transaction rows, each showing rrn, product count, place and time, and
 * amount. A tapped row's transaction goes to the listener given at construction.
 * submitTransactions replaces the whole list and redraws every row. onCreateViewHolder inflates
 * the item layout, and onBindViewHolder fills a holder from the transaction at that position.
 */
package com.velnotra.switchpasspos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnotra.switchpasspos.network.TransactionsApi;

import java.util.ArrayList;
import java.util.List;

public final class ReturnTransactionsAdapter extends RecyclerView.Adapter<ReturnTransactionsAdapter.TransactionViewHolder> {
    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionsApi.Transaction transaction);
    }

    /**
     * Adapter-owned list: elements are copied in, so later changes to the caller's list do not
     * reach the adapter until it is submitted again.
     */
    private final List<TransactionsApi.Transaction> transactions = new ArrayList<>();
    private final OnTransactionClickListener onTransactionClickListener;

    public ReturnTransactionsAdapter(OnTransactionClickListener onTransactionClickListener) {
        this.onTransactionClickListener = onTransactionClickListener;
    }

    /**
     * Replaces all items and redraws every row; a null list makes addAll throw after the old items
     * are already cleared.
     */
    public void submitTransactions(List<TransactionsApi.Transaction> incomingTransactions) {
        transactions.clear();
        transactions.addAll(incomingTransactions);
        notifyDataSetChanged();
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        holder.bind(transactions.get(position), onTransactionClickListener);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Looks up its four text views once per inflated row, so bind only sets text and the listener.
     */
    static final class TransactionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView amountView;
        private final TextView rrnView;
        private final TextView productCountView;

        TransactionViewHolder(View itemView) {
            super(itemView);
            rrnView = itemView.findViewById(R.id.textTransactionRrn);
            productCountView = itemView.findViewById(R.id.textTransactionProductCount);
            titleView = itemView.findViewById(R.id.textTransactionTitle);
            amountView = itemView.findViewById(R.id.textTransactionAmount);
        }

        void bind(TransactionsApi.Transaction transaction, OnTransactionClickListener onTransactionClickListener) {
            rrnView.setText(itemView.getContext().getString(R.string.transaction_details_rrn, transaction.getRrn()));
            // getQuantityString picks the plural form for the current locale from the count, and
            // the same count fills the format argument.
            int productsCount = transaction.getProducts().size();
            productCountView.setText(
                    itemView.getResources().getQuantityString(
                            R.plurals.transaction_products_count,
                            productsCount,
                            productsCount
                    )
            );
            titleView.setText(
                    TransactionFormatters.formatPlaceAndTime(
                            itemView.getContext(),
                            transaction.getPlace(),
                            transaction.getCreated()
                    )
            );
            amountView.setText(
                    itemView.getContext().getString(
                            R.string.transaction_amount_value,
                            TransactionFormatters.formatAmount(transaction.getAmount())
                    )
            );
            // The listener is set again on every bind because holders are recycled, so each tap
            // reports the transaction currently shown.
            itemView.setOnClickListener(view -> onTransactionClickListener.onTransactionClick(transaction));
        }
    }
}

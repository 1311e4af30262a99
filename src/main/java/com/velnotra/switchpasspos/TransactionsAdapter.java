/*
 * Lists transactions in a RecyclerView, one row per item, and hands a tapped row's transaction to
 * the listener given at construction. submitTransactions replaces the adapter's own list and
 * rebinds every row. Each row shows the RRN, a pluralized product count, the place and time, and
 * the amount, with the text built through TransactionFormatters.
 */
package com.velnotra.switchpasspos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnotra.switchpasspos.network.TransactionsApi;

import java.util.ArrayList;
import java.util.List;

public final class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder> {
    public interface OnTransactionClickListener {
        void onTransactionClick(@NonNull TransactionsApi.Transaction transaction);
    }

    /**
     * This list belongs to the adapter. Later changes to the list passed in have no effect until
     * it is submitted again.
     */
    private final List<TransactionsApi.Transaction> transactions = new ArrayList<>();
    private final OnTransactionClickListener onTransactionClickListener;

    public TransactionsAdapter(@NonNull OnTransactionClickListener onTransactionClickListener) {
        this.onTransactionClickListener = onTransactionClickListener;
    }

    /**
     * Clears and then adds, so an empty source empties the list. notifyDataSetChanged rebinds rows
     * without computing item-level changes.
     */
    public void submitTransactions(@NonNull List<TransactionsApi.Transaction> source) {
        transactions.clear();
        transactions.addAll(source);
        notifyDataSetChanged();
    }

    public int getTransactionCount() {
        return transactions.size();
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        holder.bind(transactions.get(position), onTransactionClickListener);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static final class TransactionViewHolder extends RecyclerView.ViewHolder {
        private final TextView rrnView;
        private final TextView productCountView;
        private final TextView titleView;
        private final TextView amountView;

        /**
         * Views are looked up once per holder instead of on every bind.
         */
        TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            rrnView = itemView.findViewById(R.id.textTransactionRrn);
            productCountView = itemView.findViewById(R.id.textTransactionProductCount);
            titleView = itemView.findViewById(R.id.textTransactionTitle);
            amountView = itemView.findViewById(R.id.textTransactionAmount);
        }

        void bind(@NonNull TransactionsApi.Transaction transaction,
                  @NonNull OnTransactionClickListener onTransactionClickListener) {
            rrnView.setText(itemView.getContext().getString(
                    R.string.transaction_details_rrn,
                    transaction.getRrn()
            ));
            // The product list must not be null. Its size picks both the plural form and the
            // number shown.
            int productCount = transaction.getProducts().size();
            productCountView.setText(itemView.getResources().getQuantityString(
                    R.plurals.transaction_products_count,
                    productCount,
                    productCount
            ));
            titleView.setText(TransactionFormatters.formatPlaceAndTime(
                    itemView.getContext(),
                    transaction.getPlace(),
                    transaction.getCreated()
            ));
            // formatAmount returns unparseable text unchanged, so such an amount still appears in
            // the row.
            amountView.setText(itemView.getContext().getString(
                    R.string.transaction_amount_value,
                    TransactionFormatters.formatAmount(transaction.getAmount())
            ));
            // The listener is set again on every bind so that a reused row reports the transaction
            // it shows now.
            itemView.setOnClickListener(view -> onTransactionClickListener.onTransactionClick(transaction));
        }
    }
}

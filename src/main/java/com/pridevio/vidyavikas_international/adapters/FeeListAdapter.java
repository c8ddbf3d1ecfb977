/*
 * Binds a list of FeeItem to fee_list_item rows for a ListView. getView fills the texts and marks
 * a row Due in the fee_due colour when its status is "2", and Paid otherwise. It shows the Pay
 * button only on due rows whose gateway_status is "Yes". A tap on Pay calls the listener given to
 * setListener with the row's position, balance and fee_dts_id, and with empty strings for the
 * three middle arguments. The list is kept by reference, so changes the caller makes to it show on
 * the next getView.
 */
package com.pridevio.vidyavikas_international.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pridevio.vidyavikas_international.R;
import com.pridevio.vidyavikas_international.models.FeeItem;

import java.util.List;

/** The fee list's rows: title, date, total, balance, paid or due, and Pay for a due fee where the school has a gateway. */
public class FeeListAdapter extends BaseAdapter {
    public interface FeeListAdapterListener {
        void initiatePayment(int pos, String amount, String m, String ems, String refer_fd, String fee_dts_id);
    }

    private final Context context;
    private final List<FeeItem> items;
    /**
     * Null until setListener is called; a tap on Pay then does nothing.
     */
    private FeeListAdapterListener listener;

    public FeeListAdapter(Context context, List<FeeItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(FeeListAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FeeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // fee.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full: every text, the status colour, the Pay visibility and
        // its click listener are set again. No value from the item the row showed before survives.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.fee_list_item, parent, false);
        final FeeItem item = items.get(position);
        // Any status other than "2", null included, shows as Paid with no Pay button.
        boolean due = "2".equals(item.getStatus());
        ((TextView) row.findViewById(R.id.fee_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.fee_date)).setText("Date: " + item.getDate());
        ((TextView) row.findViewById(R.id.fee_total)).setText("Total: " + item.getTotal_amt());
        ((TextView) row.findViewById(R.id.fee_balance)).setText("Balance: " + item.getBalance());
        TextView status = row.findViewById(R.id.fee_status);
        status.setText(due ? "Due" : "Paid");
        status.setTextColor(ContextCompat.getColor(context, due ? R.color.fee_due : R.color.fee_paid));
        View pay = row.findViewById(R.id.fee_pay);
        pay.setVisibility(due && "Yes".equals(item.getGateway_status()) ? View.VISIBLE : View.GONE);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The balance, not the total, is the amount offered. For example, a fee with
                    // total 5000 and balance 2000 starts a payment of 2000.
                    listener.initiatePayment(position, item.getBalance(), "", "", "", item.getFee_dts_id());
                }
            }
        });
        return row;
    }
}

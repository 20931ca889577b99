/*
 * Fills a RecyclerView with invoice line rows built from a list of InvoiceLine values.
 * onCreateViewHolder inflates one row layout per holder, and onBindViewHolder copies the
 * description, quantity, net amount and commission strings into it. For a selectable line the
 * description becomes clickable, and a tap shows a message dialog with the line's raw detail
 * reshaped by formatInvoiceDetail. The adapter keeps the caller's list as given, so changes to it
 * appear only once RecyclerView is notified.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.yeaunglan.R;

import java.util.ArrayList;
import java.util.List;

public class InvoiceLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The only view type getItemViewType returns, so every holder comes from the same row layout.
     */
    private static final int ITEM = 1;
    /**
     * The empty list is replaced by the constructor's argument.
     */
    private List<InvoiceLine> items = new ArrayList<>();
    private Context context;
    private MainApplication app;
    private final LayoutInflater inflater;

    public InvoiceLineAdapter(MainApplication app, Context context, List<InvoiceLine> items) {
        this.context = context;
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Holds strings already formatted for display, and the detail is the raw comma-separated text
     * that only the click dialog reads.
     */
    public static class InvoiceLine {
        private String description, quantity, netAmount, commission, label;
        private String detail;
        private boolean selectable;

        public InvoiceLine(String desc, String qty, String net, String comm, String label, boolean selectable, String detail) {
            this.description = desc;
            this.quantity = qty;
            this.netAmount = net;
            this.commission = comm;
            this.label = label;
            this.selectable = selectable;
            this.detail = detail;
        }

        public boolean isSelectable() {
            return this.selectable;
        }

        public String getDetail() {
            return this.detail;
        }
    }

    // Builds a display text from the second, third and fourth comma-separated fields of the detail.
    public String formatInvoiceDetail(String detail) {
        // Stays empty unless the detail has at least four fields.
        String formattedDetail = "";
        if(detail != null) {
            // String.split drops trailing empty fields, so "x,y,z," gives three fields and the
            // result stays empty.
            String[] detailFields = detail.split(",");
            // Example: "a, b ,c,d" splits into four fields, and the result is the converted "b", a
            // comma, the converted "c", a comma and "d", with the first field and any after the
            // fourth left out.
            if(detailFields != null && detailFields.length > 3) {
                if( detailFields[1] != null ) {
                    formattedDetail = ZawgyiConverter.convert(detailFields[1].trim());
                }
                if( detailFields[2] != null ) {
                    formattedDetail += "," + ZawgyiConverter.convert(detailFields[2].trim());
                }
                if( detailFields[3] != null ) {
                    // Unlike the two fields before it, this one is only trimmed and not passed
                    // through ZawgyiConverter.
                    formattedDetail += "," + detailFields[3].trim();
                }
            }
        }

        return formattedDetail;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        // Read as Object and checked below, so a holder or element of another type is left
        // unbound.
        Object element = items.get(position);
        if (rawHolder instanceof InvoiceLineViewHolder) {
            final InvoiceLineViewHolder holder = (InvoiceLineViewHolder) rawHolder;
            if ((element instanceof InvoiceLine)) {
                final InvoiceLine invoiceLine = (InvoiceLine) element;
                // Only selectable lines get the primary colour and a click listener that opens the
                // detail dialog; other lines get the plain colour of the row's other columns and no
                // listener, as the holder may have shown a selectable line before.
                if(invoiceLine.isSelectable()) {
                    int color = context.getResources().getColor(R.color.app_color_primary);
                    holder.getDescription().setTextColor(color);
                    holder.getDescription().setClickable(true);
                    holder.getDescription().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The detail is formatted at tap time from the line captured when the
                            // row was bound, not when the holder was created.
                            AlertDialogHelper.showMessage(context,
                                    "Invoice Item Detail",
                                    formatInvoiceDetail(invoiceLine.getDetail()));
                        }
                    });
                } else {
                    holder.getDescription().setTextColor(holder.quantity.getTextColors());
                    holder.getDescription().setOnClickListener(null);
                    holder.getDescription().setClickable(false);
                }

                holder.setDescription(invoiceLine.description);
                holder.setQuantity(invoiceLine.quantity);
                holder.setNetAmount(invoiceLine.netAmount);
                holder.setCommission(invoiceLine.commission);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies its layout params.
        View row = inflater.inflate(R.layout.item_invoice_line, parent, false);
        return new InvoiceLineViewHolder(row);
    }

    public class InvoiceLineViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout row;
        private TextView description, quantity, netAmount, commission;

        public InvoiceLineViewHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView.findViewById(R.id.line_item_row);
            description = (TextView) itemView.findViewById(R.id.line_item_description);
            quantity = (TextView) itemView.findViewById(R.id.line_item_quantity);
            netAmount = (TextView) itemView.findViewById(R.id.line_item_total_net_amt);
            commission = (TextView) itemView.findViewById(R.id.line_item_total_commission_amt);
        }

        /**
         * Only the description view is exposed, so the adapter can change its colour and click
         * handling, while the other columns are changed only through their text setters.
         */
        public TextView getDescription() {
            return description;
        }

        public void setCommission(String commission) {
            this.commission.setText(commission);
        }

        public void setDescription(String description) {
            this.description.setText(description);
        }

        public void setQuantity(String quantity) {
            this.quantity.setText(quantity);
        }

        public void setNetAmount(String netAmount) {
            this.netAmount.setText(netAmount);
        }
    }
}

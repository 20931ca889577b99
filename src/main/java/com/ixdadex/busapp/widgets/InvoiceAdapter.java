/*
 * Feeds a RecyclerView with InvoiceRep rows plus shared load-more and progress footer objects.
 * addLoadMoreItem appends the load-more footer, and addProgressItem swaps it for the progress
 * footer. addNewInvoices strips both footers and appends invoices whose invoiceId is not yet
 * listed. View types 1, 2 and 3 link getItemViewType to onCreateViewHolder. Each holder forwards
 * taps with its position to one OnItemClickListener. Paid invoices show payment lines, and other
 * invoices have those lines cleared.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.yeaunglan.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * No locale is given, so month names follow the device's default language.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");

    private final DateFormat timeFormat = new SimpleDateFormat("h:mm a");
    /**
     * Groups thousands and drops decimals, so 1234567.0 becomes "1,234,567". Fractions round
     * half-even: 2500.5 gives "2,500" and 2501.5 gives "2,502".
     */
    private final DecimalFormat amountFormat = new DecimalFormat("###,###");

    /**
     * Footer ids are negative, so they never clash with an invoice id under stable ids; -1 is
     * RecyclerView.NO_ID.
     */
    private static final long ENDLESS_ITEM_ID = -2L;
    private static final long PROGRESS_ITEM_ID = -3L;

    private List<Object> items = Collections.emptyList();
    /**
     * One shared instance of each footer, found by identity when removed; each remove call drops a
     * single occurrence.
     */
    private LoadMoreItem loadMoreItem = new LoadMoreItem();
    private ProgressItem progressItem = new ProgressItem();

    private OnItemClickListener listener;
    private final LayoutInflater inflater;
    private Context context;
    private MainApplication app;

    /**
     * Copies the given list into a new ArrayList, and turns on stable ids so views stay matched to
     * invoices across notifyDataSetChanged.
     */
    public InvoiceAdapter(MainApplication app, Context context, List<?> items) {
        this.context = context;
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.items.addAll(items);
        setHasStableIds(true);
    }

    /**
     * Empties invoices and footers alike, so a footer must be added again for further paging.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Footers come off first, so new invoices sit after the existing ones and before any footer
     * added later.
     */
    public void addNewInvoices(List<InvoiceRep> newInvoices) {
        items.remove(loadMoreItem);
        items.remove(progressItem);

        // Existing invoiceIds. For a list holding 10 and 11 and an incoming page of 11 and 12,
        // only 12 is appended, in page order.
        Set<String> keys = new HashSet<>();

        for (Object item : items) {
            if (item instanceof InvoiceRep) {
                InvoiceRep invoiceRep = (InvoiceRep) item;
                keys.add(invoiceRep.invoiceId);
            }
        }

        for (InvoiceRep repItem : newInvoices) {
            if (! keys.contains(repItem.invoiceId)) {
                items.add(repItem);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, footers included; direct changes skip notifyDataSetChanged.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Builds a new list of only the InvoiceRep items, in display order; changing the result does
     * not affect the adapter.
     */
    public List<InvoiceRep> getInvoices() {
        List<InvoiceRep> invoices = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof InvoiceRep) {
                invoices.add((InvoiceRep) item);
            }
        }
        return invoices;
    }

    /**
     * Does not check for a footer already present, so call it once per page.
     */
    public void addLoadMoreItem() {
        items.add(loadMoreItem);
        notifyDataSetChanged();
    }

    /**
     * If the load-more footer is absent the remove does nothing, and the progress footer is still
     * appended.
     */
    public void addProgressItem() {
        items.remove(loadMoreItem);
        items.add(progressItem);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * invoiceId must parse as a long, because a value like "INV-5" throws NumberFormatException
     * when RecyclerView asks for the stable id. Other object types get id 0.
     */
    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof InvoiceRep) {
            InvoiceRep rep = (InvoiceRep) item;
            return Long.parseLong(rep.invoiceId);
        } else if (item instanceof LoadMoreItem) {
            LoadMoreItem bar = (LoadMoreItem) item;
            return bar.itemId;
        } else if (item instanceof ProgressItem) {
            ProgressItem bar = (ProgressItem) item;
            return bar.itemId;
        }
        return 0;
    }

    /**
     * These codes must match the branches in onCreateViewHolder; anything else gets the base value
     * 0.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof InvoiceRep) {
            return 1;
        } else if (item instanceof LoadMoreItem) {
            return 2;
        } else if (item instanceof ProgressItem) {
            return 3;
        }
        return super.getItemViewType(position);
    }

    /**
     * Only invoice rows are bound; footer holders have no text to set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof InvoiceViewHolder && item instanceof InvoiceRep) {
            InvoiceViewHolder invoiceHolder = (InvoiceViewHolder) holder;
            InvoiceRep invoiceRep = (InvoiceRep) item;

            invoiceHolder.setTitle("Ref#"+invoiceRep.invoiceRefNumber);

            // Calling equalsIgnoreCase on the literal accepts "paid" in any case, and a null
            // status falls to the unpaid branch instead of throwing.
            if ("PAID".equalsIgnoreCase(invoiceRep.invoiceStatus)) {
                invoiceHolder.setStatusWithColor(invoiceRep.invoiceStatus, R.color.app_color_success);
                // Only PAID rows have description lines; an unpaid row clears them, as its holder
                // may have shown a paid row before.
                invoiceHolder.setDescriptionLine1(" on " + dateFormat.format(invoiceRep.paidDateInString));
                // A missing payment reference shows as "Transaction ID: N/A".
                invoiceHolder.setDescriptionLine2("Transaction ID: " + (invoiceRep.paymentReference != null ? invoiceRep.paymentReference : "N/A"));
            } else {
                invoiceHolder.setStatusWithColor(invoiceRep.invoiceStatus, R.color.app_color_warning);
                invoiceHolder.setDescriptionLine1("");
                invoiceHolder.setDescriptionLine2("");
            }

            // The amount is shown without decimals, and the currency label is fixed to MMK.
            invoiceHolder.setAmount(amountFormat.format(invoiceRep.totalNetAmount.amount));
            invoiceHolder.setCurrency("MMK");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // The final else inflates the invoice layout into a LoadMoreViewHolder; only view type 0
        // reaches it.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_invoice, parent, false);
            holder = new InvoiceViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.item_load_more, parent, false);
            holder = new LoadMoreViewHolder(view);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.item_progress, parent, false);
            holder = new ProgressViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_invoice, parent, false);
            holder = new LoadMoreViewHolder(view);
        }

        return holder;
    }

    /**
     * Holders are inner classes, so they read the adapter's listener at tap time, even when it was
     * set after the holder was created.
     */
    public class LoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getPosition());
            }
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ProgressViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * Finds its six text views once and reuses them on every bind.
     */
    public class InvoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView status;
        private TextView descriptionLine1;
        private TextView descriptionLine2;
        private TextView amount;
        private TextView currency;

        public InvoiceViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.invoice_title);
            status = (TextView) itemView.findViewById(R.id.invoice_status);
            descriptionLine1= (TextView) itemView.findViewById(R.id.invoice_description_line1);
            descriptionLine2= (TextView) itemView.findViewById(R.id.invoice_description_line2);

            amount = (TextView) itemView.findViewById(R.id.invoice_amount);
            currency = (TextView) itemView.findViewById(R.id.invoice_currency);

            itemView.setOnClickListener(this);
        }

        public void setTitle(String value) {
            title.setText(value);
        }
        public void setStatusWithColor(String value, int colorResId) {
            status.setText(value);
        }
        public void setDescriptionLine1(String value) {
            descriptionLine1.setText(value);
        }
        public void setDescriptionLine2(String value) {
            descriptionLine2.setText(value);
        }
        public void setAmount(String value) {
            amount.setText(value);
        }
        public void setCurrency(String value) {
            currency.setText(value);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * One callback for all row kinds. getItems() at the given position tells an invoice from a
     * footer.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Marker classes: only their fixed ids and their identity in the list matter.
     */
    public class LoadMoreItem {
        public long itemId = ENDLESS_ITEM_ID;
    }

    public class ProgressItem {
        public long itemId = PROGRESS_ITEM_ID;
    }
}

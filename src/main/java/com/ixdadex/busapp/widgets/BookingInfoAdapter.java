/*
 * Feeds a RecyclerView with a mixed list: each BookingInfoRep becomes a booking card, and the
 * shared LoadMoreItem and ProgressItem objects become footer rows. The footer methods fit one
 * paging cycle. addLoadMoreItem appends the load-more footer, and addProgressItem swaps it for the
 * progress footer. appendNewBookings then strips both footers and appends only bookings whose id
 * is not yet listed. getItemViewType and onCreateViewHolder share the codes 1, 2 and 3. Every
 * holder reports taps to the one OnItemClickListener with its position.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.yeaunglan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BookingInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * All three formats use an English locale, so month abbreviations and the AM/PM marker stay
     * English whatever the device language. dateFormat gives the month abbreviation and two-digit
     * day, and timeFormat a 12-hour time such as 9:05 PM.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);

    private final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

    /**
     * Footer ids are negative, so they never clash with a booking id from Long.parseLong under
     * stable ids; -1 is RecyclerView.NO_ID.
     */
    private static final long ENDLESS_ITEM_ID = -2L;
    private static final long PROGRESS_ITEM_ID = -3L;

    /**
     * The constructor replaces this default with an ArrayList, so the immutable empty list is
     * never mutated.
     */
    private List<Object> items = Collections.emptyList();
    /**
     * One shared instance of each footer. Neither class overrides equals, so List.remove finds it
     * by identity, and each remove call drops at most one occurrence.
     */
    private LoadMoreItem loadMoreItem = new LoadMoreItem();
    private ProgressItem progressItem = new ProgressItem();

    private OnItemClickListener listener;
    private final LayoutInflater inflater;
    private Context context;
    private MainApplication app;

    /**
     * Copies the caller's list into a fresh ArrayList, so later adds and removes leave the
     * caller's list alone. Stable ids let RecyclerView match views to bookings across
     * notifyDataSetChanged.
     */
    public BookingInfoAdapter(MainApplication app, Context context, List<?> items) {
        this.context = context;
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.items.addAll(items);
        setHasStableIds(true);
    }

    /**
     * Returns the backing list itself; changing it directly skips notifyDataSetChanged.
     */
    public List<Object> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing drops the footers as well, so afterwards the list holds only the given bookings
     * until a footer is added again.
     */
    public void replaceItems(List<BookingInfoRep> items) {
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Does not check for a footer already present, and each later remove drops only one copy, so
     * call it once per page.
     */
    public void addLoadMoreItem() {
        items.add(loadMoreItem);
        notifyDataSetChanged();
    }

    /**
     * Footers come off first so the new bookings land after the existing ones and before any
     * footer, which must be re-added afterwards for another page.
     */
    public void appendNewBookings(List<BookingInfoRep> newBookings) {
        items.remove(loadMoreItem);
        items.remove(progressItem);

        // Ids already listed. For a list holding 5, 6, 7 and 8 and an incoming page of 7, 8 and 9,
        // only 9 is appended, and earlier order is kept.
        Set<String> keys = new HashSet<>();

        for (Object item : items) {
            if (item instanceof BookingInfoRep) {
                BookingInfoRep bookingInfoRep = (BookingInfoRep) item;
                keys.add(bookingInfoRep.id);
            }
        }

        for (BookingInfoRep repItem : newBookings) {
            if (! keys.contains(repItem.id)) {
                items.add(repItem);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * If no load-more footer is present, the remove does nothing and the progress footer is still
     * appended.
     */
    public void addProgressItem() {
        items.remove(loadMoreItem);
        items.add(progressItem);
        notifyDataSetChanged();
    }

    /**
     * Leaves only booking rows; removing a footer that is absent is a no-op.
     */
    public void removeLoadingItems() {
        items.remove(loadMoreItem);
        items.remove(progressItem);
        notifyDataSetChanged();
    }

    /**
     * Unlike getItemCount, this counts booking rows only, leaving out footer rows.
     */
    public int countBookings() {
        int count = 0;
        for (Object item : items) {
            if (item instanceof BookingInfoRep) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Booking ids must be numeric strings, because Long.parseLong throws NumberFormatException for
     * something like "B12". An object of any other type gets id 0.
     */
    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof BookingInfoRep) {
            BookingInfoRep rep = (BookingInfoRep) item;
            return Long.parseLong(rep.id);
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
     * These codes must match the branches in onCreateViewHolder. Any other object gets the base
     * value 0 and lands in the final else there.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof BookingInfoRep) {
            return 1;
        } else if (item instanceof LoadMoreItem) {
            return 2;
        } else if (item instanceof ProgressItem) {
            return 3;
        }
        return super.getItemViewType(position);
    }

    /**
     * Only booking rows are filled in; footer holders have nothing to bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof BookingInfoViewHolder && item instanceof BookingInfoRep) {
            BookingInfoViewHolder bookingHolder = (BookingInfoViewHolder) holder;
            BookingInfoRep bookingInfoRep = (BookingInfoRep) item;

            // The region picks every place name on the card: either the MM name passed through
            // app.toDisplayText, or the EN name as is.
            final boolean isMyanmarRegion = app.isMyanmarRegion();

            String bookingLine1 = "";
            String bookingLine2 = "";
            String bookingLine3 = "";
            String bookingLine4 = "";
            String bookingNote = "";

            String bookingSource = "N/A";
            String bookingDestination= "N/A";

            // Both stops must be present, otherwise both labels stay N/A. subRouteRep,
            // tripRep.scheduleRep and totalNetAmount are expected to be non-null here.
            if (bookingInfoRep.subRouteRep.source != null && bookingInfoRep.subRouteRep.destination != null) {
                bookingSource = isMyanmarRegion ? app.toDisplayText(bookingInfoRep.subRouteRep.source.nameMM) : bookingInfoRep.subRouteRep.source.nameEN;
                bookingDestination = isMyanmarRegion ? app.toDisplayText(bookingInfoRep.subRouteRep.destination.nameMM) : bookingInfoRep.subRouteRep.destination.nameEN;
            }

            // Date and time come from the same sub-route departure instant; the first card line
            // shows its day and the third its time.
            final String departureDate = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime);
            final String departureTime = timeFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime);
            final String bookingDate = dateTimeFormat.format(bookingInfoRep.bookingDate);

            // The cast truncates instead of rounding, so an amount of 15000.9 shows as "15000
            // MMK". The currency label is fixed.
            final String totalNetAmount = ((int)bookingInfoRep.totalNetAmount.amount) + " MMK";

            // Seat numbers are joined with ", ", so seats A1 and A2 give "A1, A2". A null list
            // keeps N/A, while an empty list gives an empty string.
            StringBuilder seatNoBuffer = new StringBuilder();
            String seatNumbers = "N/A";
            if (bookingInfoRep.ticketRepList != null) {
                for (TicketRep ticketRep : bookingInfoRep.ticketRepList) {
                    if (seatNoBuffer.length() != 0) {
                        seatNoBuffer.append(", ");
                    }
                    seatNoBuffer.append(ticketRep.seatTemplate.seatNo);
                }
                seatNumbers = seatNoBuffer.toString();
            }

            bookingLine1 = departureDate + " | " + bookingSource + "-" + bookingDestination;
            bookingLine2 = "Ref# " + bookingInfoRep.bookingReferenceNumber;
            bookingLine3 = departureTime;
            // The embedded newline splits this field into two visual lines: the seats and amount
            // first, then "Booked on" with the booking date and time.
            bookingLine4 = "Seat Number: "+ seatNumbers + " | Net Amount: " + totalNetAmount + "\nBooked on " + bookingDate;

            // A null or empty request shows "Note: n/a". Text holding only spaces is not empty and
            // is shown as is.
            if (bookingInfoRep.specialRequest != null && !bookingInfoRep.specialRequest.isEmpty()) {
                bookingNote = "Note: "+bookingInfoRep.specialRequest;
            } else {
                bookingNote = "Note: n/a";
            }

            // Stays an empty string when there is no traveller or no name, so the setter below
            // still overwrites the name a recycled holder showed before.
            String primaryTravellerName = "";
            if (bookingInfoRep.primaryTraveller != null && bookingInfoRep.primaryTraveller.name != null) {
                primaryTravellerName = bookingInfoRep.primaryTraveller.name;
            }

            // All six setters run on every bind, so no text from a previously bound booking
            // survives recycling.
            bookingHolder.setLine1(bookingLine1);
            bookingHolder.setLine2(bookingLine2);
            bookingHolder.setLine3(bookingLine3);
            bookingHolder.setLine4(bookingLine4);
            bookingHolder.setNote(bookingNote);
            bookingHolder.setTraveller(primaryTravellerName);
        }
    }

    /**
     * The final else inflates the booking layout into a LoadMoreViewHolder. It is reached only for
     * view type 0, which getItemViewType returns for objects that are neither bookings nor
     * footers.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_booking_info, parent, false);
            holder = new BookingInfoViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.item_load_more, parent, false);
            holder = new LoadMoreViewHolder(view);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.item_progress, parent, false);
            holder = new ProgressViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_booking_info, parent, false);
            holder = new LoadMoreViewHolder(view);
        }

        return holder;
    }

    /**
     * Holders are inner classes, so they read the adapter's listener field at tap time. A listener
     * set after holders exist still gets clicks, together with the holder's current position.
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
     * Looks up its six text views once, when created, and reuses them on every bind. Only the
     * traveller line gets a separate bold typeface, from FontLoader.getZawgyiTypeface.
     */
    public class BookingInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView bookingLine1;
        private TextView bookingLine2;
        private TextView bookingLine3;
        private TextView bookingLine4;
        private TextView bookingNote;
        private TextView bookingTraveller;

        public BookingInfoViewHolder(View itemView) {
            super(itemView);

            bookingLine1 = (TextView) itemView.findViewById(R.id.booking_info_line1);
            bookingLine2 = (TextView) itemView.findViewById(R.id.booking_info_line2);
            bookingLine3 = (TextView) itemView.findViewById(R.id.booking_info_line3);
            bookingLine4= (TextView) itemView.findViewById(R.id.booking_info_line4);
            bookingNote= (TextView) itemView.findViewById(R.id.booking_info_note);
            bookingTraveller= (TextView) itemView.findViewById(R.id.booking_traveller);

            bookingTraveller.setTypeface(FontLoader.getZawgyiTypeface(context, Typeface.BOLD));

            itemView.setOnClickListener(this);
        }

        public void setLine1(String value) {
            bookingLine1.setText(value);
        }
        public void setLine2(String value) {
            bookingLine2.setText(value);
        }
        public void setLine3(String value) {
            bookingLine3.setText(value);
        }
        public void setLine4(String value) {
            bookingLine4.setText(value);
        }
        public void setNote(String value) {
            bookingNote.setText(value);
        }
        public void setTraveller(String value) {
            bookingTraveller.setText(value);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * One callback serves all three row kinds. Checking getItems() at the given position tells a
     * booking row from a footer.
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

package com.ixdadex.busapp.export;

import a.e.a.bu;
import a.e.d;
import a.e.i;
import a.e.n;
import a.l;
import a.m;

import android.os.Environment;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Writes bookings to a worksheet file in the AppScreenshots folder on external storage, one row
 * per distinct booking id.
 */
public class BookingExcelExporter {
    /**
     * SimpleDateFormat is not thread-safe, so these shared formatters must not be used by several
     * threads at once.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a"
            , Locale.ENGLISH);

    public static File exportBookings(List<BookingInfoRep> booking_infos,
                                      String bookings_file_name) throws IOException {
        // directory on the external storage where the exported file is saved
        File saveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppScreenshots");

        // creates new directory for save location
        if (!saveDir.exists()) {
            // The result of mkdirs is ignored; if the folder cannot be made, creating the workbook
            // fails and the IOException is only printed.
            saveDir.mkdirs();
        }


        // creating a file at desired location
        String savedImagePath = Environment
                .getExternalStorageDirectory()
                .getAbsolutePath() + "/AppScreenshots" +
                "/" + bookings_file_name;
        File file = new File(savedImagePath);

        // Create workbook
        m ws = new m();
        ws.a(new Locale("en",
                "EN"));
        a.e.m workbook = null;

        try {
            workbook =
                    l.a(file, ws);
            a.e.l sheet = workbook.a("Bookings", 0);

            // The value 12 is applied to the sheet's d() settings before any cells are written.
            sheet.d().a(12);

            String[] headerLabels = new String[]{"Ref ID", "Booking Date", "Departure Date",
                    "Departure Time", "From",
                    "To", "Traveller", "Contact No",
                    "Seats", "Special Request",
                    "Net Amt",
                    "Commission Amt", "Total"};

            try {
                for (int col = 0; col < headerLabels.length; col++) {
                    sheet.a(new d(col, 0,
                            headerLabels[col]));
                }

                // A repeated booking id is skipped, so only its first occurrence gets a row.
                Set<String> addedBookingIds = new HashSet<String>();

                // Row 0 holds the header labels, so data starts at row 1.
                int row = 1;
                for (BookingInfoRep bi :
                        booking_infos) {
                    if (addedBookingIds.contains(bi.id)) {
                        continue;
                    }
                    addedBookingIds.add(bi.id);
                    // Amounts are cast to int, dropping any fraction: 1500.75 is written as
                    // "1500".
                    String netAmt = "" + (int)
                            bi.totalNetAmount.amount;
                    String commissionAmt = "" + (int) bi.totalAgentCommissionAmount.amount;
                    String totalAmt =
                            "" + (int) bi.totalAmount.amount;
                    // A null phone or special request becomes an empty cell; the traveller itself
                    // must not be null.
                    String phone = bi.primaryTraveller.primaryPhone
                            != null ?
                            bi.primaryTraveller.primaryPhone : "";
                    String seatNos = "";
                    if (bi.ticketRepList != null) {
                        // Seat numbers are joined with ", ", for example "A1, A2"; a null ticket
                        // list leaves the cell empty.
                        StringBuilder sb = new StringBuilder();
                        for (TicketRep ticketRep : bi.ticketRepList) {
                            if (sb.length() != 0) {
                                sb.append(", ");
                            }
                            sb.append(ticketRep.seatTemplate.seatNo);
                        }
                        seatNos = sb.toString();
                    }
                    String specialRequest = "";
                    if (bi.specialRequest != null) {
                        specialRequest = bi.specialRequest;
                    }

                    i rightAlignFormat =
                            new i();
                    rightAlignFormat.b(a.c.a_2.d);
                    // write booking reference column
                    sheet.a(new d(0, row,
                            bi.bookingReferenceNumber));
                    sheet.a(new d(1,
                            row, DATE_FORMAT.format(bi.bookingDate)));
                    sheet.a(new d(2,
                            row, DATE_FORMAT.format(bi.tripRep.scheduleRep.departureDateTime)));
                    sheet.a(new d(3,
                            row, TIME_FORMAT.format(bi.tripRep.scheduleRep.departureDateTime)));
                    sheet.a(new d(4,
                            row, bi.tripRep.source.nameEN));
                    sheet.a(new d(5, row,
                            bi.tripRep.destination.nameEN));
                    sheet.a(new d(6,
                            row, bi.primaryTraveller.name));
                    sheet.a(new d(7,
                            row, phone));
                    sheet.a(new d(8,
                            row, seatNos));
                    sheet.a(new d(9,
                            row, specialRequest));
                    // The three amount columns use the right-aligned format and are written as
                    // text.
                    sheet.a(new d
                            (10, row, netAmt, rightAlignFormat));
                    sheet.a(new d
                            (11, row,
                                    commissionAmt, rightAlignFormat));
                    sheet.a(new d
                            (12, row, totalAmt, rightAlignFormat));
                    row++;
                }
            } catch (bu e) {
                e.printStackTrace();
            } catch (n e) {
                e.printStackTrace();
            }
            // Writing must happen before closing, or the file is left without the sheet contents.
            workbook.c();
            try {
                workbook.b();
            } catch (n e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The file is returned even when writing failed, so it may be empty or missing.
        return file;
    }
}

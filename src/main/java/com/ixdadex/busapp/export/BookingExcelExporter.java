/*
 * Writes a list of bookings to an Excel workbook in an AppScreenshots folder on external storage,
 * with one header row and then one row per distinct booking id. Each row flattens the booking's
 * dates, route names, traveller, seats and amounts into text cells. Cell errors are printed and
 * skipped so the file is still written, while I/O errors are printed and rethrown. The caller
 * receives the File whether or not every row was written.
 */
package com.ixdadex.busapp.export;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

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

public class BookingExcelExporter {
    /**
     * Both formatters use an English locale, so AM/PM text does not follow the device language.
     * The date format gives year-month-day digits and the time format a 12-hour clock with AM or
     * PM.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a"
            , Locale.ENGLISH);

    public static File exportBookings(List<BookingInfoRep> bookings,
                                      String fileName) throws IOException {
        // directory on the external storage where the exported file is saved
        File saveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppScreenshots");

        // creates new directory for save location
        if (!saveDir.exists()) {
            // The result of mkdirs is ignored; if the folder cannot be made, creating the workbook
            // fails and the IOException goes to the caller.
            saveDir.mkdirs();
        }


        // creating a file at desired location
        String exportFilePath = Environment
                .getExternalStorageDirectory()
                .getAbsolutePath() + "/AppScreenshots" +
                "/" + fileName;
        // fileName is appended exactly as given, and no extension is added.
        File file = new File(exportFilePath);

        // Create workbook
        WorkbookSettings ws = new WorkbookSettings();
        // The workbook locale is fixed to English, independent of the device settings.
        ws.setLocale(new Locale("en",
                "EN"));
        WritableWorkbook workbook = null;

        try {
            workbook =
                    Workbook.createWorkbook(file, ws);
            WritableSheet sheet = workbook.createSheet("Bookings", 0);

            // The default column width 12 is set before any cells are written.
            sheet.getSettings().setDefaultColumnWidth(12);

            // There are thirteen headers in columns 0 to 12. The data cells below use the same
            // column indexes, so this order must match them.
            String[] headerLabels = new String[]{"Ref ID", "Booking Date", "Departure Date",
                    "Departure Time", "From",
                    "To", "Traveller", "Contact No",
                    "Seats", "Special Request",
                    "Net Amt",
                    "Commission Amt", "Total"};

            try {
                for (int col = 0; col < headerLabels.length; col++) {
                    sheet.addCell(new Label(col, 0,
                            headerLabels[col]));
                }

                // Only the first booking with a given id is written; later duplicates are skipped
                // and do not take a row.
                Set<String> addedBookingIds = new HashSet<String>();

                // Data starts at row 1 under the header, and the row advances only when a booking
                // is written.
                int row = 1;
                for (BookingInfoRep bi :
                        bookings) {
                    if (addedBookingIds.contains(bi.id)) {
                        continue;
                    }
                    addedBookingIds.add(bi.id);
                    // The int cast drops any fraction, so 15000.75 becomes "15000", and the
                    // amounts are written as text labels rather than numbers.
                    String netAmt = "" + (int)
                            bi.totalNetAmount.amount;
                    String commissionAmt = "" + (int) bi.totalAgentCommissionAmount.amount;
                    String totalAmt =
                            "" + (int) bi.totalAmount.amount;
                    // A missing phone gives an empty cell, but primaryTraveller itself is
                    // dereferenced, so it must not be null.
                    String phone = bi.primaryTraveller.primaryPhone
                            != null ?
                            bi.primaryTraveller.primaryPhone : "";
                    String seatNos = "";
                    // Seat numbers are joined with a comma and a space, so seats 3 and 4 give "3,
                    // 4"; a null ticket list leaves the cell empty.
                    if (bi.ticketRepList != null) {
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

                    // This format is applied only to the three amount columns.
                    WritableCellFormat rightAlignFormat =
                            new WritableCellFormat();
                    rightAlignFormat.setAlignment(Alignment.RIGHT);
                    // write booking reference column
                    sheet.addCell(new Label(0, row,
                            bi.bookingReferenceNumber));
                    sheet.addCell(new Label(1,
                            row, DATE_FORMAT.format(bi.bookingDate)));
                    // Date and time come from the same departure value and are split over columns
                    // 2 and 3.
                    sheet.addCell(new Label(2,
                            row, DATE_FORMAT.format(bi.tripRep.scheduleRep.departureDateTime)));
                    sheet.addCell(new Label(3,
                            row, TIME_FORMAT.format(bi.tripRep.scheduleRep.departureDateTime)));
                    sheet.addCell(new Label(4,
                            row, bi.tripRep.source.nameEN));
                    sheet.addCell(new Label(5, row,
                            bi.tripRep.destination.nameEN));
                    sheet.addCell(new Label(6,
                            row, bi.primaryTraveller.name));
                    sheet.addCell(new Label(7,
                            row, phone));
                    sheet.addCell(new Label(8,
                            row, seatNos));
                    sheet.addCell(new Label(9,
                            row, specialRequest));
                    sheet.addCell(new Label
                            (10, row, netAmt, rightAlignFormat));
                    sheet.addCell(new Label
                            (11, row,
                                    commissionAmt, rightAlignFormat));
                    sheet.addCell(new Label
                            (12, row, totalAmt, rightAlignFormat));
                    row++;
                }
            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }
            // This runs even after a cell error above, so a partial sheet is still saved.
            workbook.write();
            try {
                // A failure while closing is printed but is not passed on to the caller.
                workbook.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after it is printed, so callers see failures to create or
            // write the file.
            throw e;
        }

        // A cell that could not be added is only printed, so the file may then lack rows.
        return file;
    }
}

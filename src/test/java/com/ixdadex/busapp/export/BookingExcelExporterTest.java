/*
 * Builds bookings in memory, exports them with BookingExcelExporter, reads the result back with
 * JExcel and checks the sheet name, header and cell text. Two bookings share id 11 to show that
 * only the first of a duplicate id gets a row. A third booking with no phone and no tickets shows
 * how missing values are written.
 */
package com.ixdadex.busapp.export;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.MoneyRep;
import com.ixdadex.busapp.rest.models.ScheduleRep;
import com.ixdadex.busapp.rest.models.SeatTemplateRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.rest.models.TripRep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookingExcelExporterTest {
    static MoneyRep money(double amount) {
        MoneyRep money = new MoneyRep();
        money.amount = amount;
        return money;
    }

    static LocationRep place(String name) {
        LocationRep location = new LocationRep();
        location.nameEN = name;
        return location;
    }

    /**
     * Every booking is made on 2024-03-05 at 19:30 and departs two days later at the same time.
     * With no seats given, ticketRepList stays null rather than empty.
     */
    static BookingInfoRep booking(String id, String phone, String... seats) {
        BookingInfoRep b = new BookingInfoRep();
        b.id = id;
        b.bookingReferenceNumber = "BK" + id;
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 5, 19, 30);
        b.bookingDate = when.getTime();
        // Moving the calendar here leaves bookingDate unchanged, because getTime returns a new
        // Date on each call.
        when.add(Calendar.DATE, 2);
        b.tripRep = new TripRep();
        b.tripRep.scheduleRep = new ScheduleRep();
        b.tripRep.scheduleRep.departureDateTime = when.getTime();
        b.tripRep.source = place("Yangon");
        b.tripRep.destination = place("Mandalay");
        b.primaryTraveller = new TravellerRep();
        b.primaryTraveller.name = "Traveller " + id;
        b.primaryTraveller.primaryPhone = phone;
        if (seats.length > 0) {
            b.ticketRepList = new ArrayList<>();
            for (String seat : seats) {
                TicketRep ticket = new TicketRep();
                ticket.seatTemplate = new SeatTemplateRep();
                ticket.seatTemplate.seatNo = seat;
                b.ticketRepList.add(ticket);
            }
        }
        // The expected Net Amt cell "11400" shows that 11400.75 loses its fraction rather than
        // rounding to 11401.
        b.totalNetAmount = money(11400.75);
        b.totalAgentCommissionAmount = money(600);
        b.totalAmount = money(12000);
        return b;
    }

    static List<String> row(Sheet sheet, int row) {
        List<String> cells = new ArrayList<>();
        for (Cell cell : sheet.getRow(row)) cells.add(cell.getContents());
        return cells;
    }

    @Test
    public void writesOneRowPerBookingIdUnderTheHeader() throws Exception {
        BookingInfoRep noSeats = booking("12", null);
        noSeats.specialRequest = "Window seat";
        // Booking 11 appears twice, with a different phone and different seats; the expected rows
        // keep the first one (0911, A1, A2).
        List<BookingInfoRep> bookings = Arrays.asList(booking("11", "0911", "A1", "A2"), booking("11", "0999", "B1"), noSeats);

        Sheet sheet = Workbook.getWorkbook(BookingExcelExporter.exportBookings(bookings, "rules.xls")).getSheet(0);
        assertEquals("Bookings", sheet.getName());
        // The sheet holds one header row plus two booking rows, because the duplicate 11 is
        // dropped.
        assertEquals(3, sheet.getRows());
        assertEquals(Arrays.asList("Ref ID", "Booking Date", "Departure Date", "Departure Time", "From", "To", "Traveller",
                "Contact No", "Seats", "Special Request", "Net Amt", "Commission Amt", "Total"), row(sheet, 0));
        // Dates print as yyyy-MM-dd and the departure time in 12-hour form, so 19:30 becomes 7:30
        // PM. Seat numbers are joined with a comma and a space.
        assertEquals(Arrays.asList("BK11", "2024-03-05", "2024-03-07", "7:30 PM", "Yangon", "Mandalay", "Traveller 11",
                "0911", "A1, A2", "", "11400", "600", "12000"), row(sheet, 1));
        List<String> third = row(sheet, 2);
        // The null phone and the null ticket list come out as empty cells, and the special request
        // lands in column 9.
        assertEquals(Arrays.asList("BK12", "", "", "Window seat"), Arrays.asList(third.get(0), third.get(7), third.get(8), third.get(9)));
    }
}

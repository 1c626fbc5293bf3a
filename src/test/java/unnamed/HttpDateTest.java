package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;

/** Cookie expiry dates (J13) keep their hour whatever half of the day it is now. */
public class HttpDateTest {
    @Test
    public void hourIsTakenAsHourOfDay() {
        TimeZone old = TimeZone.getDefault();
        // A zone where it is afternoon now, so a 12-hour field would shift a morning hour.
        int h = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone pm = TimeZone.getTimeZone(h < 12 ? "GMT+12:00" : "GMT");
        TimeZone.setDefault(pm);
        try {
            // 2027-06-09 03:18:14 in that zone
            long expected = 1812554294L - 12 * 3600 - pm.getRawOffset() / 1000;
            assertEquals(expected, MediaUtil.parseHttpDate("Wed, 09 Jun 2027 03:18:14") / 1000);
            assertEquals(expected, MediaUtil.parseHttpDate("Wed, 09-Jun-27 03:18:14") / 1000);
        } finally {
            TimeZone.setDefault(old);
        }
    }
}

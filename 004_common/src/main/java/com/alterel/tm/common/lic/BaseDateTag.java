package com.alterel.tm.common.lic;

import java.util.Calendar;
import java.util.Date;

import ru.evdebex.jump.annotation.JumpBCD;

/**
 * A licence date as packed BCD year, month and day (2031-12-31 is 20 31 12 31), like the expiry
 * dates of the Unipos licence. Subclasses list the three fields in their JumpStructure.
 */
public class BaseDateTag {

    @JumpBCD(nibbles = 4)
    public int endYear;

    @JumpBCD(nibbles = 2)
    public int endMonth;

    @JumpBCD(nibbles = 2)
    public int endDay;

    /**
     * Midnight of the date in the default time zone, or null when no year is set.
     */
    public Date getTime() {
        if (endYear == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(endYear, endMonth - 1, endDay);
        return c.getTime();
    }

    public void setTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        endYear = c.get(Calendar.YEAR);
        endMonth = c.get(Calendar.MONTH) + 1;
        endDay = c.get(Calendar.DAY_OF_MONTH);
    }
}

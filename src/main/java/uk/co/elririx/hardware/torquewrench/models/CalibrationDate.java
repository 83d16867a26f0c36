/*
 * Holds an optional date in which null means uncalibrated, and lets callers test for that case and
 * print either the date or a fixed word.
 */
package uk.co.elririx.hardware.torquewrench.models;

import androidx.annotation.Nullable;

import java.util.Date;

public class CalibrationDate
{
    @Nullable
    public final Date calibrationDate;

    public CalibrationDate(@Nullable Date calibrationDate)
    {
        this.calibrationDate = calibrationDate;
    }

    public boolean isCalibrated()
    {
        return calibrationDate != null;
    }

    @Override
    public String toString()
    {
        // Checking isCalibrated first keeps toString from dereferencing a null date.
        if (isCalibrated())
        {
            return calibrationDate.toString();
        }
        else
        {
            return "Uncalibrated";
        }
    }
}

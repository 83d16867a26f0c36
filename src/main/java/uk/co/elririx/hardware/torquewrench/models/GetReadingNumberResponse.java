/*
 * Pairs a current reading number with the total readings for a target as two immutable ints and
 * prints both on two lines.
 */
package uk.co.elririx.hardware.torquewrench.models;

public class GetReadingNumberResponse
{
    public final int currentReadingNumber;
    public final int totalNumberOfReadingsForTarget;

    public GetReadingNumberResponse(int currentReadingNumber, int totalNumberOfReadingsForTarget)
    {
        this.currentReadingNumber = currentReadingNumber;
        this.totalNumberOfReadingsForTarget = totalNumberOfReadingsForTarget;
    }

    @Override
    public String toString()
    {
        // The first label has no colon and the second does, and the text ends without a newline.
        String message = "Current reading number " + String.valueOf(currentReadingNumber) + "\n";
        message = message + "Total number of readings for target: " + String.valueOf(totalNumberOfReadingsForTarget);
        return message;
    }
}

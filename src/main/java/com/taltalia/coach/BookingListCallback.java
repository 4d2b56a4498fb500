/*
 * Receives either the parsed bookings or a ResultStatus describing the failure.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface BookingListCallback {
    void onError(ResultStatus resultStatus);

    void onSuccess(ArrayList<Booking> bookings);
}

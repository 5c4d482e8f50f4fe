/*
 * Checks the current-order tab. The backend serves the newest prescription as a page of size 1,
 * and the app uses that prescription's OprescriptionNum, CityId and HospID to ask for its
 * medicines. The test clicks the order button in MainActivity and idles until the loading bar is
 * hidden and the medicine list has two rows. It then reads the pickup window fields and the second
 * medicine row.
 */
package com.zenvolix.mypharmacy.Order;

import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static com.zenvolix.mypharmacy.TestBackend.row;
import static com.zenvolix.mypharmacy.TestBackend.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.zenvolix.mypharmacy.MainActivity;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.TestBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderCurrentFragmentTest {
    @Rule
    public final TestBackend backend = new TestBackend();

    @Test
    public void showsTheNewestPrescriptionsPickupWindowAndItsMedicines() throws Exception {
        // The medicine request's query repeats 7, 2 and H1 from the first answer; under the
        // catch-all empty array, two rows appear only if the app passes those values on.
        backend.answer("/", "[]").answer("/api/MyPharmacy/IPrescription/GetUserPrescriptionList?user_id=1&page=1&size=1",
                "[{\"OprescriptionNum\":7,\"CityId\":2,\"HospID\":\"H1\",\"delivergatetype\":\"西药房\",\"delivergateaddr\":\"门诊一楼\",\"delivergate\":\"3号窗口\"}]")
                .answer("/api/MyPharmacy/IPrescription/GetPrescriptionById?OprescriptionNum=7&CityId=2&HospID=H1",
                        "[{\"Omedname\":\"阿莫西林\",\"Omedspecification\":\"0.25g*24\",\"Omedamount\":\"2盒\"},"
                                + "{\"Omedname\":\"布洛芬\",\"Omedspecification\":\"0.3g*20\",\"Omedamount\":\"1盒\"}]");
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.BtnOrder).performClick();
        // Waits for the loading bar to exist and be GONE, and for both medicines to be in the
        // adapter.
        idleUntil(() -> activity.findViewById(R.id.LoadingBar) != null && activity.findViewById(R.id.LoadingBar).getVisibility() == View.GONE
                && ((ListView) activity.findViewById(R.id.ListViewer)).getAdapter().getCount() == 2);

        View page = activity.getWindow().getDecorView();
        // With the pickup fields served, the wait label reads 等待取药.
        assertEquals("等待取药", text(page, R.id.txtWaitTime));
        assertEquals("西药房", text(page, R.id.txtRoomType));
        assertEquals("门诊一楼", text(page, R.id.txtRoomPos));
        assertEquals("3号窗口", text(page, R.id.txtRoomNo));
        View medicine = row((ListView) activity.findViewById(R.id.ListViewer), 1);
        assertEquals("布洛芬", text(medicine, R.id.txtTitle));
        // Specification and amount are shown after the 规格： and 数量： labels.
        assertEquals("规格：0.3g*20", text(medicine, R.id.txtDescription));
        assertEquals("数量：1盒", text(medicine, R.id.txtQuality));
    }
}

/*
 * Tests adding a family member in FamilyAddActivity, started from the intent MainActivity fires
 * for its family-add button. The user first requests a verification code for a mobile, and the
 * activity keeps the answer in its VerifyCode field. Save then checks the name, the code, and that
 * the mobile still matches the one the code went to. It then looks up the member by phone and
 * posts the family link. requestCode and save each idle until their asynchronous step is done, and
 * save waits for a fresh dialog each time.
 */
package com.zenvolix.mypharmacy.Setting;

import static com.zenvolix.mypharmacy.TestBackend.dialogMessage;
import static com.zenvolix.mypharmacy.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.zenvolix.mypharmacy.MainActivity;
import com.zenvolix.mypharmacy.R;
import com.zenvolix.mypharmacy.TestBackend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FamilyAddActivityTest {
    private static final String CODE = "/api/mypharmacy/IUser/GetVerCode?mobile=";
    private static final String USER = "/api/MyPharmacy/IUser/GetUserByTel/1?Tel=";
    @Rule
    public final TestBackend backend = new TestBackend();
    private FamilyAddActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every code request gets 4321. The user lookup answers 404 for other mobiles and user 2
        // for 13800000002, relying on the later, more specific answer taking precedence.
        backend
                .answer(CODE, "{\"code\":\"4321\"}")
                .answer(USER, 404, "")
                .answer(USER + "13800000002", "{\"ID\":2}")
                .answer("/api/MyPharmacy/IFamily/PostFamily", "{}");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.BtnFamilyAdd).performClick();
        // The activity is built from the exact intent MainActivity started, so it gets whatever
        // extras that intent carries.
        activity = Robolectric.buildActivity(FamilyAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void requestCode(String mobile) throws Exception {
        type(R.id.txtTel, mobile);
        activity.findViewById(R.id.BtnRequestCode).performClick();
        // VerifyCode is read by reflection and starts out null, so it turning non-null marks the
        // code request as answered.
        idleUntil(() -> ReflectionHelpers.getField(activity, "VerifyCode") != null);
    }

    private void save(final String expectedMessage) throws Exception {
        // Resetting first makes the wait below see only the dialog this save opens.
        ShadowAlertDialog.reset();
        activity.BtnSave_Click(null);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(expectedMessage, dialogMessage());
    }

    @Test
    public void addsTheFamilyMemberWithTheMobileTheCodeWentTo() throws Exception {
        requestCode("13800000002");
        assertEquals(1, backend.requestsTo(CODE + "13800000002").size());
        type(R.id.txtName, "mom");
        type(R.id.txtVerifyCode, "4321");
        save("添加成功！");
        // fatherid is 1, sonid comes from the phone lookup, and the relation is the typed name
        // upper-cased: mom becomes MOM.
        assertEquals("fatherid=1&sonid=2&relation=MOM", backend.requestsTo("PostFamily").get(0).getBody().readUtf8());

        // Confirming the success dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.isFinishing());
    }

    @Test
    public void theCodeRequestChecksTheMobileAndCountsDown() throws Exception {
        // Called directly with a null view. An empty mobile and a ten-digit one are each refused
        // with a dialog before any code request is sent.
        activity.BtnGetVerifyCode(null);
        assertEquals("手机号不能为空！", dialogMessage());
        type(R.id.txtTel, "1380000000");
        activity.BtnGetVerifyCode(null);
        assertEquals("手机号码位数不正确！", dialogMessage());
        assertTrue(backend.requestsTo(CODE).isEmpty());

        type(R.id.txtTel, "13800000002");
        activity.BtnGetVerifyCode(null);
        final Button button = (Button) activity.findViewById(R.id.BtnRequestCode);
        // After a valid mobile the button is disabled and counts down, showing a number in the
        // fifties followed by 秒后重新请求.
        idleUntil(() -> button.getText().toString().matches("5[0-9]秒后重新请求") && !button.isEnabled());
    }

    @Test
    public void savingChecksNameCodeAndMobileAndTellsAnUnknownMobile() throws Exception {
        // The checks run in order: name, then code, then the mobile match, and only then the
        // lookup.
        requestCode("13800000009");
        save("请输入就好友姓名！");
        type(R.id.txtName, "dad");
        type(R.id.txtVerifyCode, "1111");
        save("验证码错误！");
        type(R.id.txtVerifyCode, "4321");
        type(R.id.txtTel, "13800000002");
        // The code went to ...09, so changing the field to ...02 fails the match check even with
        // the right code.
        save("当前手机号与验证码所发送的手机不一致！");
        type(R.id.txtTel, "13800000009");
        // ...09 has no user, so once the other checks pass, the lookup's 404 produces the
        // not-registered message.
        save("此好友手机未在示例平台注册，请重新核实后再试！");
        assertTrue(backend.requestsTo("PostFamily").isEmpty());

        // A code of 0 is reported as a failed request; requestCode still returns because
        // VerifyCode is set, and the wait below picks up that failure dialog.
        backend.answer(CODE, "{\"code\":\"0\"}");
        ShadowAlertDialog.reset();
        requestCode("13800000002");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("获取验证码失败！", dialogMessage());
        type(R.id.txtVerifyCode, "0");
        // Typing the returned 0 is still rejected, so a failed request leaves no code that can be
        // used.
        save("验证码错误！");
        assertFalse(activity.isFinishing());
    }
}

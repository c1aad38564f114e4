/*
 * Walks through reporting lost property from the information centre. The form's date starts at
 * today, and the date and time are set through picker dialogs. The photo comes from a camera
 * intent that answerPicture answers, which stores report_missings.png and shows the image.
 * Submitting gives a failure dialog whose confirm button counts down and closes the dialog after
 * ten seconds.
 */
package com.elnevan.android.taxi.driver.info_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.text.format.Time;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elnevan.android.taxi.driver.AppTest;
import com.elnevan.android.taxi.driver.R;

import org.junit.Test;

public class InfoCenterTest extends AppTest {

	@Test
	public void lostPropertyIsReportedWithDateTimeAndPhoto() {
		launch();
		login();
		click(R.id.menu_menu);
		click(R.id.tv_message);
		assertEquals("信息中心", title());
		assertTrue(visibleTexts().contains("失物招领"));
		click(R.id.btn_report_missings);
		assertTrue(topFragment() instanceof ReportMissings);
		assertEquals("失物上报", title());
		Time now = new Time();
		now.setToNow();
		assertEquals(now.format("%Y-%m-%d"), text(R.id.et_date));

		touch(R.id.et_date);
		DatePicker date = view(R.id.datePicker);
		assertEquals(now.month, date.getMonth());
		// Month 2 counts from 0 and so stands for March, shown as 2026-03-05.
		date.updateDate(2026, 2, 5);
		click(R.id.btn_enter);
		assertEquals("2026-03-05", text(R.id.et_date));
		touch(R.id.et_time);
		TimePicker time = view(R.id.timePicker);
		time.setCurrentHour(8);
		time.setCurrentMinute(5);
		click(R.id.btn_enter);
		// Hour and minute are both padded to two digits.
		assertEquals("08:05", text(R.id.et_time));

		click(R.id.btn_take_photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, externalIntents.get(0).getAction());
		answerPicture();
		assertTrue(view(R.id.iv_image).isShown());
		assertTrue(activity.getFileStreamPath("report_missings.png").length() > 0);

		click(R.id.btn_enter);
		assertEquals("上报失败", text(R.id.tv_question));
		skip(1000);
		// The button counts down by one each second from 10, so 9 shows after one second, and the
		// dialog is gone once 11 s have passed in total.
		assertEquals("确认（9）", text(R.id.btn_enter));
		skip(10000);
		assertTrue(shownDialog() == null);
	}
}

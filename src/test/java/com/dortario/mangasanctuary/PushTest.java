/*
 * Robolectric tests that a push message handled by GcmIntentService posts one notification whose
 * text is the message and whose tap opens Activity_Main, and that nothing is posted once the notif
 * preference is false.
 */
package com.dortario.mangasanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dortario.mangasanctuary.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private NotificationManager push(String message) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class).putExtra("message", message);
		// onHandleIntent is called by hand with the same intent, because building and creating the
		// service does not deliver the intent.
		Robolectric.buildIntentService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushMessageShowsNotificationOpeningTheApp() {
		NotificationManager manager = push("Le tome 5 est sorti");
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Le tome 5 est sorti", shadowOf(notification).getContentText().toString());
		assertEquals(Activity_Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noNotificationWhenTurnedOff() {
		// commit() writes the preference synchronously, before the service reads it.
		Settings.getPrefEditor(RuntimeEnvironment.getApplication()).putBoolean("notif", false).commit();
		assertTrue(shadowOf(push("Le tome 5 est sorti")).getAllNotifications().isEmpty());
	}
}

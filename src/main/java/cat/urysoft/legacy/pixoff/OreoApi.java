/*
 * Keeps calls that exist only from API 26 in one class. Both callers reach it only after checking
 * Build.VERSION.SDK_INT >= Build.VERSION_CODES.O.
 */
package cat.urysoft.legacy.pixoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

final class OreoApi {
  private OreoApi() {}

  static Notification.Builder createBuilder(Context context, String channel) {
    return new Notification.Builder(context, channel);
  }

  static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  static ComponentName startForeground(MainActivity activity, Intent intent) {
    return activity.startForegroundService(intent);
  }
}

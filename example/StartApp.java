/*
 * The start: runs the pay-server stand-in, points the app's pay URL at it through the JVM's proxy
 * settings, and launches SanguoActivity under Robolectric, the Android host here, through create,
 * start and resume. Run it with `mvn -B -q test -Dtest=StartApp`.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.vellavik.simlife.lib.QHPlatform;
import com.vellavik.simlife.sanguocn.qh.SanguoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PayServer server = new PayServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		SanguoActivity activity = Robolectric.buildActivity(SanguoActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo())
				+ " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName
				+ " started: SanguoActivity resumed with the engine's " + content.getChildAt(0).getClass().getSimpleName()
				+ ", " + QHPlatform.getInstance().getClass().getSimpleName() + " created");
		System.out.println("pay server stand-in on 127.0.0.1:" + server.port() + PayServer.PATH);
		server.stop();
	}
}

/*
 * Two Robolectric tests. The first builds the about screen for a signed-in account, checks its
 * first two rows and what tapping each one starts. The second resolves the authenticator and sync
 * services through the manifest and checks that each binds to the expected platform interface. The
 * bind helper goes through the package manager as the phone would, reads the service's XML
 * metadata to check its account type, then builds the service class named in the manifest and
 * calls onBind.
 */
package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** About screen and the services the phone binds. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndServicesTest {

  @Test
  public void aboutShowsVersionAndTermsAndOnlyTheTermsRowOpensALink() {
    Host.newProcess();
    Host.signIn("ann@example.com");
    WhomAboutActivity about = Robolectric.buildActivity(WhomAboutActivity.class).setup().get();
    ListView list = about.getListView();
    // getView with a null convertView builds a fresh row, so its text shows the adapter's current
    // state.
    TextView version = list.getAdapter().getView(0, null, list).findViewById(R.id.minor_text);
    assertEquals("1.0", version.getText().toString());
    TextView terms = list.getAdapter().getView(1, null, list).findViewById(R.id.major_text);
    assertEquals(about.getString(R.string.terms_of_service_title), terms.getText().toString());

    Host.tapRow(list, 0);
    // The version row starts nothing when tapped.
    assertNull(shadowOf(about).getNextStartedActivity());
    Host.tapRow(list, 1);
    // The terms row opens its link with ACTION_VIEW.
    Intent link = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals(about.getString(R.string.terms_of_service_link), link.getDataString());
  }

  /** Resolves the service for the action through the manifest, binds it, returns its binder. */
  private static IBinder bind(String action) throws Exception {
    PackageManager pm = Host.app().getPackageManager();
    // setPackage limits the query to this app's services, and GET_META_DATA is needed so that
    // loadXmlMetaData below finds the XML.
    List<ResolveInfo> services = pm.queryIntentServices(
        new Intent(action).setPackage(Host.app().getPackageName()), PackageManager.GET_META_DATA);
    // Exactly one service must answer each action; a second match would make the binding
    // ambiguous.
    assertEquals(1, services.size());
    // The action name doubles as the meta-data key under which the service's XML is declared.
    XmlResourceParser xml = services.get(0).serviceInfo.loadXmlMetaData(pm, action);
    // The empty loop skips the prolog so the parser rests on the root element, whose attributes
    // are read next.
    while (xml.next() != XmlPullParser.START_TAG) {
    }
    // The attribute lives in the standard Android resource namespace, so it is looked up by that
    // namespace URI.
    assertEquals("com.google.appslookup", xml.getAttributeValue(
        "http://schemas.android.com/apk/res/android", "accountType"));
    Class<? extends Service> service =
        Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
    // The service is created first, then onBind is called with the same action it was resolved by.
    return Robolectric.buildService(service, new Intent(action)).create().get()
        .onBind(new Intent(action));
  }

  @Test
  public void authenticatorAndSyncServicesBind() throws Exception {
    // The interface descriptor of the returned binder names the platform interface the service
    // implements.
    assertEquals("android.accounts.IAccountAuthenticator",
        bind("android.accounts.AccountAuthenticator").getInterfaceDescriptor());
    assertEquals("android.content.ISyncAdapter",
        bind("android.content.SyncAdapter").getInterfaceDescriptor());
  }
}

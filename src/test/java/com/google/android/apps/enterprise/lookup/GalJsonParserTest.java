/*
 * Feeds small hand-written JSON feeds, written with single quotes, to GalJsonParser and checks
 * which entries become contacts and which value wins where an entry repeats a field. One test
 * traces a mixed feed through the field rules. The other checks that a feed with no entries gives
 * an empty list and that a malformed profile ends in an IOException.
 */
package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.apps.enterprise.lookup.model.Contact;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed parser's rules. */
@RunWith(RobolectricTestRunner.class)
public class GalJsonParserTest {
  /**
   * Common prefix of the rel values below; the kind that follows it (mobile, fax, home or work)
   * decides where each phone or address goes.
   */
  private static final String G = "http://schemas.google.com/g/2005#";

  @Test
  public void parsesOnlyProfilesAndContactsWithTheirRules() throws IOException {
    // Only the third entry has type contact, so the group and the untyped entry are expected to be
    // dropped and the result holds one contact.
    String feed = "{'feed':{'entry':["
        + "{'gal$type':{'type':'group'},'gd$name':{'gd$fullName':{'$t':'A group'}}},"
        + "{'gd$name':{'gd$fullName':{'$t':'No type'}}},"
        + "{'gal$type':{'type':'contact'},"
        + "'gd$email':[{'address':'other@x.com'},{'address':'kim@x.com','primary':'true'}],"
        + "'gd$name':{'gd$fullName':{'$t':'Kim Lee'}},"
        + "'gd$organization':[{'gd$orgName':{'$t':'X'}},{'gd$orgTitle':{'$t':'Chef'}}],"
        + "'gd$phoneNumber':[{'rel':'" + G + "mobile','$t':'1'},{'rel':'" + G + "mobile',"
        + "'$t':'2'},{'rel':'" + G + "fax','$t':'3'},{'label':'vcbridge','$t':'4'},"
        + "{'label':'desk','$t':'5'}],"
        + "'gd$structuredPostalAddress':[{'rel':'" + G + "home','gd$formattedAddress':"
        + "{'$t':'Home St'}},{'rel':'" + G + "work','gd$formattedAddress':{'$t':'Work St'}}],"
        + "'gContact$relation':[{'rel':'manager','$t':'First'},{'rel':'manager','$t':'Last'}]"
        + "}]}}";
    List<Contact> contacts = new GalJsonParser().parseHttpResponse(feed);
    assertEquals(1, contacts.size());
    Contact kim = contacts.get(0);
    // The address flagged primary wins over the one listed first.
    assertEquals("kim@x.com", kim.getUserName());
    // The title comes from whichever organization element carries orgTitle, even though it is the
    // second one.
    assertEquals("Chef", kim.getTitle());
    // Both mobile numbers stay in feed order. The fax goes to other and the vcbridge label to
    // bridge. The desk label matches no kind, so no office array is made and it stays null.
    assertArrayEquals(new String[] {"1", "2"}, kim.getPhonesCell());
    assertArrayEquals(new String[] {"3"}, kim.getPhonesOther());
    assertArrayEquals(new String[] {"4"}, kim.getPhonesBridge());
    assertNull(kim.getPhonesOffice());
    // With a home and a work address the work one is taken; with two manager relations the last
    // one wins.
    assertEquals("Work St", kim.getPostalAddress());
    assertEquals("Last", kim.getManager());
    assertNull(kim.getPhotoUrl());
  }

  @Test
  public void emptyFeedsGiveNoContactsAndBrokenOnesAnIoException() throws IOException {
    // A missing feed and a feed with no entry list are not errors: both give an empty list.
    assertTrue(new GalJsonParser().parseHttpResponse("{}").isEmpty());
    assertTrue(new GalJsonParser().parseHttpResponse("{'feed':{}}").isEmpty());
    try {
      // A profile whose where object is empty must make the parser throw rather than return.
      new GalJsonParser().parseHttpResponse("{'feed':{'entry':[{'gal$type':{'type':'profile'},"
          + "'gd$where':{}}]}}");
      fail();
    } catch (IOException expected) {
    }
  }
}

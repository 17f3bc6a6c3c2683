/*
 * Writes a Contact with every field set into a Parcel, rewinds it, and reads it back through
 * CREATOR. It checks that each string, the row id and each phone array come back unchanged, and
 * that an array that was never set comes back null.
 */
package com.google.android.apps.enterprise.lookup.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A contact travels between screens as a Parcelable. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

  @Test
  public void everyFieldSurvivesTheParcelAndNullPhonesStayNull() {
    // The empty cell array must come back empty, while the bridge phones are left unset and must
    // come back null; the two cases stay distinct.
    Contact contact = new Contact().setFullName("Kim Lee").setFirstName("Kim").setLastName("Lee")
        .setUserName("kim@x.com").setTitle("Chef").setOfficeLoc("B1").setOfficeDesk("2A")
        .setPhotoUrl("https://p").setNickname("K").setBirthday("--1-2").setPostalAddress("St")
        .setManager("M").setAssistant("A").setPhonesOffice(new String[] {"1", "2"})
        .setPhonesCell(new String[0]).setPhonesHome(new String[] {"3"})
        .setPhonesGooglevoice(new String[] {"4"}).setPhonesPager(new String[] {"5"})
        .setPhonesOther(new String[] {"6"}).setRowId(7);
    Parcel parcel = Parcel.obtain();
    contact.writeToParcel(parcel, 0);
    // Reading starts at the current position, so it is reset to 0 after writing; otherwise
    // createFromParcel would start reading past the written data.
    parcel.setDataPosition(0);
    Contact copy = Contact.CREATOR.createFromParcel(parcel);
    // Joining the strings with | checks every scalar field in one assertion, with the row id
    // compared as text.
    assertEquals("Kim Lee|Kim|Lee|kim@x.com|Chef|B1|2A|https://p|K|--1-2|St|M|A|7",
        String.join("|", copy.getFullName(), copy.getFirstName(), copy.getLastName(),
            copy.getUserName(), copy.getTitle(), copy.getOfficeLoc(), copy.getOfficeDesk(),
            copy.getPhotoUrl(), copy.getNickname(), copy.getBirthday(), copy.getPostalAddress(),
            copy.getManager(), copy.getAssistant(), String.valueOf(copy.getRowId())));
    assertArrayEquals(new String[] {"1", "2"}, copy.getPhonesOffice());
    assertArrayEquals(new String[0], copy.getPhonesCell());
    assertArrayEquals(new String[] {"3"}, copy.getPhonesHome());
    assertArrayEquals(new String[] {"4"}, copy.getPhonesGooglevoice());
    assertArrayEquals(new String[] {"5"}, copy.getPhonesPager());
    assertArrayEquals(new String[] {"6"}, copy.getPhonesOther());
    assertNull(copy.getPhonesBridge());
  }
}

/*
 * Turns a JSON directory feed response into a list of Contact objects. parseHttpResponse walks
 * feed.entry and keeps only entries whose gal$type type is profile or contact. It pulls each field
 * from its own JSON node, mostly taking the first match. Phone numbers are grouped by PhoneType,
 * which classifies each number from its rel or label, and numbersOfType turns each group into the
 * array the Contact setters take. Any JSONException, including one from a required key missing
 * inside a present node, is rethrown as IOException, so one malformed entry fails the whole
 * response.
 */
package com.google.android.apps.enterprise.lookup;

import com.google.android.apps.enterprise.lookup.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses gal responses in the json format into contacts. */
public class GalJsonParser {
  /**
   * rel values compared against phone and postal address entries: PhoneType reads the first three,
   * and the postal address loop reads the work one.
   */
  private static final String MOBILE_SCHEME = "http://schemas.google.com/g/2005#mobile";
  private static final String HOME_SCHEME = "http://schemas.google.com/g/2005#home";
  private static final String WORK_SCHEME = "http://schemas.google.com/g/2005#work";
  /**
   * rel value that marks the link whose href becomes the photo URL.
   */
  private static final String PHOTO_SCHEME = "http://schemas.google.com/contacts/2008/rel#photo";

  /**
   * Returns an empty list, not an error, when the response has no feed or the feed has no entry
   * array; text that is not a JSON object throws IOException.
   */
  public List<Contact> parseHttpResponse(String response) throws IOException {
    List<Contact> contacts = new ArrayList<Contact>();
    try {
      JSONObject collection = new JSONObject(response);
      if (collection.has("feed")) {
        JSONObject feed = collection.getJSONObject("feed");
        if (feed.has("entry")) {
          JSONArray entries = feed.getJSONArray("entry");
          for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Entries without gal$type are skipped silently, but one that has it without a type
            // string throws and aborts the whole parse.
            if (entry.has("gal$type")) {
              String type = entry.getJSONObject("gal$type").getString("type");
              if (type.equals("profile") || type.equals("contact")) {
                String userName = null;
                if (entry.has("gd$email")) {
                  JSONArray emails = entry.getJSONArray("gd$email");
                  for (int j = 0; j < emails.length(); j++) {
                    JSONObject email = emails.getJSONObject(j);
                    // Takes the first email marked primary; if none is marked, userName stays null
                    // even when emails exist.
                    if (email.has("primary")) {
                      if (email.getString("primary").equals("true")) {
                        userName = email.getString("address");
                        break;
                      }
                    }
                  }
                }

                String fullName = null;
                if (entry.has("gd$name")) {
                  JSONObject name = entry.getJSONObject("gd$name");
                  if (name.has("gd$fullName")) {
                    fullName = name.getJSONObject("gd$fullName").getString("$t");
                  }
                }

                String title = null;
                if (entry.has("gd$organization")) {
                  JSONArray organizations = entry.getJSONArray("gd$organization");
                  // Only the first organization carrying a title is used; later ones are ignored.
                  for (int j = 0; j < organizations.length(); j++) {
                    JSONObject organization = organizations.getJSONObject(j);
                    if (organization.has("gd$orgTitle")) {
                      title = organization.getJSONObject("gd$orgTitle").getString("$t");
                      break;
                    }
                  }
                }

                String officeLoc = null;
                if (entry.has("gd$where")) {
                  officeLoc = entry.getJSONObject("gd$where").getString("valueString");
                }

                Map<PhoneType, List<String>> phones = new HashMap<PhoneType, List<String>>();
                if (entry.has("gd$phoneNumber")) {
                  JSONArray phoneNumbers = entry.getJSONArray("gd$phoneNumber");
                  for (int j = 0; j < phoneNumbers.length(); j++) {
                    JSONObject phoneNumber = phoneNumbers.getJSONObject(j);
                    // PhoneType.from can return null; such numbers are stored under the null key,
                    // which none of the five lookups below reads, so they never reach the Contact.
                    PhoneType phoneType = PhoneType.from(phoneNumber);
                    String phone = phoneNumber.getString("$t");
                    List<String> list = phones.get(phoneType);
                    // The first number of a type starts a new list, which only enters the map
                    // through the put after the add.
                    if (list == null) {
                      list = new ArrayList<String>();
                    }
                    list.add(phone);
                    phones.put(phoneType, list);
                  }
                }

                String photoUrl = null;
                if (entry.has("link")) {
                  JSONArray links = entry.getJSONArray("link");
                  for (int j = 0; j < links.length(); j++) {
                    JSONObject link = links.getJSONObject(j);
                    // A link must have both the photo rel and an href; a photo link without an
                    // href is passed over and the search continues.
                    if (link.has("rel") && link.getString("rel").equals(PHOTO_SCHEME)) {
                      if (link.has("href")) {
                        photoUrl = link.getString("href");
                        break;
                      }
                    }
                  }
                }

                String nickname = null;
                if (entry.has("gContact$nickname")) {
                  nickname = entry.getJSONObject("gContact$nickname").getString("$t");
                }

                String birthday = null;
                if (entry.has("gContact$birthday")) {
                  birthday = entry.getJSONObject("gContact$birthday").getString("when");
                }

                String postalAddress = null;
                if (entry.has("gd$structuredPostalAddress")) {
                  JSONArray structuredPostalAddresses = entry.getJSONArray("gd$structuredPostalAddress");
                  for (int j = 0; j < structuredPostalAddresses.length(); j++) {
                    JSONObject structuredPostalAddress = structuredPostalAddresses.getJSONObject(j);
                    if (structuredPostalAddress.has("rel")) {
                      // Only work addresses count, and only the first one with a formatted form;
                      // home or other addresses never fill postalAddress.
                      if (structuredPostalAddress.getString("rel").equals(WORK_SCHEME)) {
                        if (structuredPostalAddress.has("gd$formattedAddress")) {
                          postalAddress = structuredPostalAddress.getJSONObject("gd$formattedAddress").getString("$t");
                          break;
                        }
                      }
                    }
                  }
                }

                String manager = null;
                String assistant = null;
                if (entry.has("gContact$relation")) {
                  JSONArray relations = entry.getJSONArray("gContact$relation");
                  // There is no break here, so if several manager or assistant relations appear,
                  // the last of each wins.
                  for (int j = 0; j < relations.length(); j++) {
                    JSONObject relation = relations.getJSONObject(j);
                    if (relation.has("rel")) {
                      String rel = relation.getString("rel");
                      if (rel.equals("manager")) {
                        manager = relation.getString("$t");
                      }
                      else if (rel.equals("assistant")) {
                        assistant = relation.getString("$t");
                      }
                    }
                  }
                }

                // Fields never found stay null, as do the phone arrays for types with no numbers.
                contacts.add(new Contact()
                  .setUserName(userName)
                  .setFullName(fullName)
                  .setTitle(title)
                  .setOfficeLoc(officeLoc)
                  .setPhotoUrl(photoUrl)
                  .setPhonesHome(numbersOfType(phones, PhoneType.HOME))
                  .setPhonesOffice(numbersOfType(phones, PhoneType.OFFICE))
                  .setPhonesCell(numbersOfType(phones, PhoneType.MOBILE))
                  .setPhonesBridge(numbersOfType(phones, PhoneType.BRIDGE))
                  .setPhonesOther(numbersOfType(phones, PhoneType.OTHER))
                  .setNickname(nickname)
                  .setBirthday(birthday)
                  .setPostalAddress(postalAddress)
                  .setManager(manager)
                  .setAssistant(assistant)
                );
              }
            }
          }
        }
      }
    } catch (JSONException e) {
      // The JSONException is flattened into the message text rather than chained as the cause.
      throw new IOException(e.toString());
    }
    return contacts;
  }

  /**
   * Returns null rather than an empty array when the map has no list for the type; otherwise it
   * returns the numbers in insertion order, e.g. two work numbers give a two-element array.
   */
  private String[] numbersOfType(Map<PhoneType, List<String>> phones, PhoneType type) {
    List<String> list = phones.get(type);
    return list == null ? null : list.toArray(new String[list.size()]);
  }

  private enum PhoneType {
    HOME, OFFICE, MOBILE, BRIDGE, OTHER;
    /**
     * rel is checked first and wins over label: a number with a home rel and label vcbridge is
     * HOME, and any unrecognised rel gives OTHER, never BRIDGE.
     */
    public static PhoneType from(JSONObject phoneNumber) throws JSONException {
      if (phoneNumber.has("rel")) {
        String rel = phoneNumber.getString("rel");
        return rel.equals(HOME_SCHEME) ? HOME :
               rel.equals(WORK_SCHEME) ? OFFICE :
               rel.equals(MOBILE_SCHEME) ? MOBILE :
               OTHER;
      } else if (phoneNumber.has("label") && phoneNumber.getString("label").equals("vcbridge")) {
            return BRIDGE;
      }
      // A number with no rel and no vcbridge label yields null, not OTHER.
      return null;
    }
  }
}

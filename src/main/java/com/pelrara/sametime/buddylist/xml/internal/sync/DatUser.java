/*
 * Converts one user between a DAT line and an XmlPerson. A user line is U, then the contact id
 * followed by 1:: and a gateway, a space, and the display name ending in a comma, with semicolons
 * in place of spaces. Parsing undoes that and export rebuilds it. A null person means the line was
 * skipped.
 */
package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.internal.XmlPersonImpl;

import java.util.StringTokenizer;

class DatUser extends DatItem
{
   private XmlPerson person;

   protected DatUser(XmlPerson person) {
      this.person = person;
   }

   protected DatUser(String line, String defaultUimCommunityId) {
      parseUserLine(line, defaultUimCommunityId);
   }

   protected XmlPerson getPerson() {
      return  person ;
   }

   /**
    * Splits off the id and display fields. A line with no space after the id makes substring
    * throw, and parseDatFile catches that.
    */
   private void parseUserLine(String line, String defaultUimCommunityId) {
      
      // remove the type identifier
      int end = line.indexOf(' ');
      line = line.substring(end + 1);

      // split off the contact id
      end = line.indexOf(' ');
      String contactId = line.substring(0, end);
      String remaining = line.substring(end + 1);

      String displayName = "";
      String gatewayName = null;
      
      // The IM name may start with an external marker and may be followed
      // by 1 and a gateway name.
      boolean isNonDynamic = false;
      
      // The AIM pseudo user leaves person null, and parseDatFile skips it.
      if (contactId.indexOf("::AOL;Instant;Messenger") != -1) {
         // Ignore AIM pseudo user
         return;
      } 
      else if (contactId.indexOf("1::") > -1) {
 
         // For "abc1::Gate;Way" the parts are abc1 and Gate;Way, so the trailing 1 is cut to give
         // abc and the gateway becomes "Gate Way". An exported id with no gateway, abc1::, splits
         // into one part, so the gateway stays null.
         String[] parts = contactId.split("::");
                  
         contactId = parts[0];
         contactId = contactId.substring(0, contactId.length()-1);
         
         if (parts.length > 1) {
            gatewayName = parts[1];
            gatewayName = gatewayName.replace(';', ' ');
         }
      }
      
      else if (contactId.charAt(contactId.length()-1) == '1') {
         
         // Without ::, a trailing 1 is only the type marker and is dropped.
         contactId = contactId.substring(0, contactId.length()-1);
      }

      // retrieve the IM name
      contactId = contactId.replace(';', ' ');

      if (contactId.startsWith("@E")) {
         isNonDynamic = true;
         // Once semicolons become spaces, an exported @E;abc reads as @E abc, so skipping three
         // characters leaves abc and flags the person external.
         contactId = contactId.substring(3);   // skip the marker and the following space
      }

      // retrieve the idx
      int idx;
      // The display name sits before the second comma if there is one, otherwise before the first,
      // and any non-empty text after that comma replaces it. "Abc," gives Abc, "Abc,Def," gives
      // Abc,Def and "A,B" gives B. With no comma the display name stays empty.
      idx = remaining.indexOf(',');

      if (idx != -1) {
         idx = remaining.indexOf(',', idx+1);

         // no second comma: split at the first one
         if (idx < 0) {
            idx = remaining.indexOf(',');
         }

         displayName = remaining.substring(0, idx);
         displayName = displayName.replace(';',' ');
         remaining = remaining.substring(idx + 1);

         if (remaining != null && remaining.length() > 0) {
            displayName = remaining.replace(';', ' ');
         }
      }

      if (gatewayName != null && gatewayName.length() > 0) {
         // Parsed persons get a null session name and the model's default community.
         person = new XmlPersonImpl(contactId, isNonDynamic, gatewayName, "", defaultUimCommunityId, null);
      }
      else {
         person = new XmlPersonImpl(contactId, isNonDynamic, "", "", defaultUimCommunityId, null);
      }

      person.setDisplayName(displayName);
   }

   /**
    * Writes "U ", the id, 1:: and the gateway, a space, the display name and a closing comma. An
    * internal abc with no gateway and display Abc gives U abc1:: Abc, with each part passed
    * through tokenize.
    */
   @Override
   protected String getFileEntry() {
      StringBuffer buf = new StringBuffer();
      buf.append("U ");
      buf.append(getId());
      buf.append(1).append("::").append(getGatewayCommunityName());
      buf.append(' ');
      buf.append(getDisplayName());
      buf.append(',');

      return buf.toString();
   }

   private String getId() {
      // External persons are written with the @E; prefix that parseUserLine later strips.
      return tokenize(person.isExternal() ? "@E;" + person.getContactId() : person.getContactId());
   }

   private String getDisplayName() {
      String displayName = person.getDisplayName();
      // Without a stored display name, a shortened form of the contact id is written instead.
      return   tokenize(displayName == null ? beautifyContactId(person.getContactId()) : displayName);
   }

   private String getGatewayCommunityName() {
      String gatewayCommunity = person.getGatewayCommunity();
      
      return (gatewayCommunity == null) ? "" : tokenize(gatewayCommunity);
   }

   /**
    * Shortens ids that start with cn= or uid=, in any case. It splits them on / or , and keeps the
    * text after the first = of each part, joined with /, so cn=Abc/ou=Sales/o=Org becomes
    * Abc/Sales/Org. A part with no = is kept whole. Other ids, and null, come back unchanged.
    */
   private static String beautifyContactId(String contactId) {

      if (contactId == null) {
         contactId = null;
      } else if (contactId.toLowerCase().indexOf("cn=") == 0 || contactId.toLowerCase().indexOf("uid=") == 0) {

         StringTokenizer tokenizer = new StringTokenizer(contactId, "/,");
         StringBuffer buffer = new StringBuffer();

         while (tokenizer.hasMoreTokens()) {
            String ea = tokenizer.nextToken();
            String id = ea.substring(ea.indexOf("=")+1);
            buffer.append(id);

            if (tokenizer.hasMoreTokens()) 
               buffer.append("/");
         }
         contactId = buffer.toString();
      }

      return contactId;
   }
}

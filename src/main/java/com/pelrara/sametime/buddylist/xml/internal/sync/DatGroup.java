/*
 * Converts one group between a DAT line and an XmlGroup. Parsing reads the line's name-and-type
 * field, the display field and an optional open/closed flag. It picks a public, external or
 * private group from the type digit and the name prefix, and records the parent name when the
 * display holds a :: path. For export, a wrapper around an XmlGroup builds the G line from its id,
 * type digit, full :: path and expanded state, and wraps its subgroups and persons as further
 * DatGroup and DatUser items for writeList.
 */
package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class DatGroup extends DatItem   
{
   /**
    * Stays null if the parsed line had fewer than three tokens.
    */
   private XmlGroup group;
   /**
    * Set only for a nested name; it holds the segment just before the group's own name, not the
    * full path.
    */
   private String parentGroupName;

   protected DatGroup(XmlGroup group) {
      this.group = group;
   }
   
   protected DatGroup(String line, String uimCommunityId) {
      parseGroupLine(line, uimCommunityId);
   }

   protected void parseGroupLine(String line, String defaultUimCommunityId) 
   {
      StringTokenizer tokenizer = new StringTokenizer(line, " ");  // separators

      // Lines with fewer than three space-separated tokens are left unparsed, and getGroup then
      // returns null.
      if (tokenizer.countTokens() >= 3) {
         tokenizer.nextToken(); // consume type identifier
         // The second token is the id with the type digit as its last character, with semicolons
         // turned back into spaces: for "Work;Team2" the name is "Work Team" and the type is '2'.
         String typeId = tokenizer.nextToken().replace(';', ' ');
         char type = typeId.charAt(typeId.length()-1); // retrieve the type.
         String name = typeId.substring(0, typeId.length()-1); // retrieve the name.

         String index = tokenizer.nextToken().replace(';', ' '); // retrieve the index

         String display;
         
         // When the id holds the nested marker, the :: path replaces both the name and the
         // display, so A$ICTNESTED$B gives A::B for both.
         if (name.indexOf("$ICTNESTED$") > -1) {
            // Nested private group ids hold $ICTNESTED$ in place of ::.
            display = name.replaceAll("\\$ICTNESTED\\$", "::");
            name = display;
         }
         else {
            // The index after the name is the display name of the group
            display = index; 
         }

         // A missing fourth token means expanded; any value other than O, in either case, means
         // collapsed.
         boolean isExpanded = true;

         if (tokenizer.hasMoreTokens())
            isExpanded = "O".equalsIgnoreCase(tokenizer.nextToken().trim());    // expanded if missing

         // Type 3 marks a public group. An id starting with $ICTDYN$ marks an external group whose
         // id drops that prefix. Anything else becomes a private group created under the full
         // name.
         if (type == '3') {
            group = XmlGroupUtil.getGroup(
               "public", name, defaultUimCommunityId);
         }
         else if (name.startsWith("$ICTDYN$")) {
            group = XmlGroupUtil.getGroup(
               "external", 
               name.substring("$ICTDYN$".length()), defaultUimCommunityId);
         }
         else {
            group = XmlGroupUtil.getNewPrivateGroup(name);
         }
         
         // Process nested names.
         if (display.indexOf("::") > -1) {

            // Only the last two segments are kept: A::B::C gives parent B and display C, which is
            // why parseDatFile looks parents up by short name.
            String[] names = display.split("::");
            String tempParent;

            if (names.length >= 2) {
               // The last two names are the parent and the group itself.
               tempParent = names[names.length - 2];
               display = names[names.length - 1];
            }
            else {
               // A display such as A:: splits into a single segment, which leaves no parent.
               tempParent = null;
            }

            parentGroupName = tempParent;
         }

         // The group's name becomes the last segment, replacing the full name it was created with.
         group.setName(display);
         group.setExpanded(isExpanded);             
         
      }
   }

   protected String getParentGroupName() {
      return parentGroupName;
   }

   protected XmlGroup getGroup() {    
      return group;
   }
   
   /**
    * Builds "G ", $ICTDYN$ for external groups, the id, the type digit, a space, the full :: path,
    * a space and O or C. For a private group B under A, with each part passed through tokenize,
    * that is G A::B2 A::B O.
    */
   @Override
   protected String getFileEntry() {

      String name = getName();
      StringBuffer buf = new StringBuffer();
      
      buf.append("G ");

      // group id
      if (XmlGroupUtil.isExternalGroup(group)) {
         buf.append("$ICTDYN$");
      }
      buf.append(getId());
      
      // group type
      if (XmlGroupUtil.isPrivateGroup(group) || XmlGroupUtil.isExternalGroup(group)) {             
         
         buf.append(2);
      }
      else {
         buf.append(3);
      }
      
      buf.append(' ');


      // group name
      buf.append(name);
      buf.append(' ');

      if (group.isExpanded()) {
         buf.append('O');        
      } else {
         buf.append('C');        
      }

      return buf.toString() ;
   }

   /**
    * Builds the full path by recursing up getParentGroup and joining each tokenized name with ::.
    */
   private String getName(XmlGroup g) {

      StringBuffer hierarchicalName = new StringBuffer();
      XmlGroup parent = g.getParentGroup();

      if (parent != null) {
         hierarchicalName.append(getName(parent));
         hierarchicalName.append("::");
      }
      hierarchicalName.append(tokenize(g.getName()));
      return hierarchicalName.toString();
   }
   
   private String getName() {
      return getName(group);
   }
 
   private String getId() {
      
      String id;
      
      // Public and external groups export their stored id. Private groups use their full path,
      // which parsing rebuilds from the display field.
      if (XmlGroupUtil.isPublicGroup(group) || XmlGroupUtil.isExternalGroup(group)) {
         XmlPublicGroup publicGrp = (XmlPublicGroup)group;
         id = publicGrp.getId();      
      }
      else {
         id = getName(group);
      }

      return tokenize(id);
   }
 
   protected List getSubGroups() {
      ArrayList childList = new ArrayList();
     
      if (XmlGroupUtil.isPrivateGroup(group)) {
         XmlGroup[] childGroups = ((XmlPrivateGroup)group).getSubGroups();
         
         for (int i = 0; i < childGroups.length; i++) {
            DatGroup child = new DatGroup(childGroups[i]);
            childList.add(child);
         }
      }     
            
      return childList ;
   }
 
   /**
    * Casts to XmlNestableGroup, and writeList calls it only for non-public groups.
    */
   protected List getMembers() {

      XmlPerson[] members = ((XmlNestableGroup)group).getPersons();
      ArrayList memberList = new ArrayList(members.length);
      
      for (int i = 0; i < members.length; i++) {
         XmlPerson person = members[i];
         DatUser user = new DatUser(person) ;
         memberList.add(user);     
      }

      return memberList ;
   }
}

/*
 * Converts buddy lists between three shapes: a BL object graph, the XmlBuddyList model and
 * line-based DAT text. createBuddyListModel builds the model from BL groups in two passes. The
 * first pass builds each XML group and its persons. The second hangs groups whose names carry a ::
 * path under their private parent, or places them at the root. parseDatToXml checks the version
 * line and hands the rest to parseDatFile, which builds groups and persons line by line through
 * DatGroup and DatUser. Export goes the other way: root groups are wrapped in DatGroup objects and
 * written depth-first under a version header, and then the writer is closed.
 */
package com.pelrara.sametime.buddylist.xml.internal.sync;

import com.pelrara.sametime.buddylist.BL;
import com.pelrara.sametime.buddylist.BLGroup;
import com.pelrara.sametime.buddylist.BLUser;
import com.pelrara.sametime.buddylist.PrivateGroup;
import com.pelrara.sametime.buddylist.PublicGroup;
import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBaseGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListImpl;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;
import com.pelrara.sametime.buddylist.xml.internal.XmlPersonImpl;
import com.pelrara.sametime.core.types.STId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BuddyListHelper {

   /** Used for operational tracing. */
   private static final Logger logger = Logger.getLogger(BuddyListHelper.class.getPackage().getName()); 

   /**
    * The shared instance, created on the first getInstance call; every caller of getInstance gets
    * this same object afterwards.
    */
   private static BuddyListHelper helper;

   /**
    * parseDatToXml accepts a first line containing either of these strings, but export always
    * writes the newer one in its header.
    */
   protected static final String DAT_VERSION_STRING_312 = "3.1.2";  // the old version string
   protected static final String DAT_VERSION_STRING_313 = "3.1.3";  // the new version string

   /**
    *  Singleton pattern for the class.
    */
   public static BuddyListHelper getInstance() {
   
      if (helper == null) {
         helper = new BuddyListHelper();
      }
      return helper;
   }

   /**
    *  For singleton pattern.
    */
   BuddyListHelper() {
   }

   /**
    *  Creates an XmlBuddyList from a BL buddy list.
    *
    *  @param  bl                      a buddy list
    *  @param  uimCommunityId          the community id given to the created groups and persons
    *  @param  sessionName             the name of the session the list is made for
    *
    *  @return  an XmlBuddyList
    */   
   public XmlBuddyList createBuddyListModel(BL bl, String uimCommunityId, String sessionName) 
   {
      // The result is never null: a null bl yields an empty list for the session.
      XmlBuddyListImpl blModel = new XmlBuddyListImpl(sessionName);

      if (bl == null) {
         return blModel;
      }    

      Vector blGroups = bl.getblGroups();

      // groupsHash is keyed by each group's name as first built, which for a nested private group
      // is its full path such as A::B. The keys stay as they are after processImportedGroups
      // shortens the name, so a deeper child such as A::B::C can still find A::B.
      HashMap groupsHash = new HashMap(blGroups.size());
      ArrayList groups = new ArrayList(blGroups.size());

      // Get all single-level groups
      for (Iterator iter = blGroups.iterator(); iter.hasNext();) {

         BLGroup blGroup = (BLGroup) iter.next();
         
         // Only PrivateGroup and PublicGroup instances map to a group; getGroup gives null for any
         // other kind.
         XmlGroup group = getGroup(blGroup, uimCommunityId, sessionName);

         groupsHash.put(group.getName(), group);
         groups.add(group);
      }

      // set up parent-child relationship
      
      for (Iterator iter = groups.iterator(); iter.hasNext();) {
         // Private groups can be nested
         // Groups are linked in a second pass, so a child can find its parent whatever order the
         // groups come in.
         XmlGroup group = (XmlGroup) iter.next();

         // Each group is attached once, either under its parent or as a root group, so every group
         // built in the first pass ends up in the model.
         processImportedGroups(group, groupsHash, blModel);
      }      

      return blModel;   
   }
   
   /**
    * Dispatches on the runtime class of the BL group: private groups go to getPrivateGroup, public
    * groups to getPublicGroup, and any other kind returns null.
    */
   private XmlGroup getGroup(BLGroup blGroup, String uimCommunityId, String sessionName) {
      
      XmlGroup group = null;

      if (blGroup instanceof PrivateGroup) {
         group = getPrivateGroup((PrivateGroup)blGroup, uimCommunityId, sessionName);
      }
      else if (blGroup instanceof PublicGroup) {
         group = getPublicGroup((PublicGroup)blGroup, uimCommunityId);
      }
      
      return group;
   }

   private XmlPublicGroup getPublicGroup(PublicGroup publicGroup, String uimCommunityId) {

      // groupID is only logged; the XML public group is keyed by the STId's id instead.
      String groupID = publicGroup.getBLId();
      STId stID = publicGroup.getId();
      String groupName = publicGroup.getName();
      boolean isExpanded = publicGroup.getGroupOpenStatus();

      if (logger.isLoggable(Level.FINER))
         logger.logp(Level.FINER, getClass().getName(), "getPublicGroup", 
          "PUBLIC GROUP [name=" + groupName + "] [ID=" + stID.getId() + "] [blId=" + 
          groupID + "] [expanded=" + new Boolean(isExpanded) + "]");

      // XmlGroupUtil.getGroup is asked for the "public" kind and its result is cast to
      // XmlPublicGroup; the open state and name are then copied from the BL group.
      XmlPublicGroup xmlGroup =  (XmlPublicGroup)XmlGroupUtil.getGroup(
         "public", stID.getId(), uimCommunityId);

      xmlGroup.setExpanded(isExpanded);
      xmlGroup.setName(groupName);

      return xmlGroup;
   }


   /**
    * Builds a private group with its persons. When the BL id carries the nested marker, the group
    * is named by that id turned into a :: path, so the second pass can read its parent from it;
    * otherwise it takes the BL group name. The description is only logged.
    */
   private XmlPrivateGroup getPrivateGroup(PrivateGroup privateGroup, String uimCommunityId, String sessionName) 
   {
      String groupName = privateGroup.getName();
      String groupID = privateGroup.getBLId();
      String groupDesc = privateGroup.getDesc(); 
      boolean isExpanded = privateGroup.getGroupOpenStatus();

      if (logger.isLoggable(Level.FINER))
         logger.logp(Level.FINER, getClass().getName(), "getPrivateGroup", 
          "PRIVATE GROUP [name=" + groupName + "] [blId=" + 
          groupID + "] [expanded=" + new Boolean(isExpanded) + "] [desc=" + groupDesc + "]");
      
      // Nested private group ids hold $ICTNESTED$ in place of ::.
      String tempName = (groupID.indexOf("$ICTNESTED$") > -1) ? 
         groupID.replaceAll("\\$ICTNESTED\\$", "::") : groupName;         
         
      // The XML group is created under the BL id, not the display name, and receives both the
      // community id and the session name through XmlBaseGroup.
      XmlPrivateGroup xmlGroup = XmlGroupUtil.getNewPrivateGroup(privateGroup.getBLId());
      ((XmlBaseGroup)xmlGroup).setUimCommunityInfo(uimCommunityId, sessionName);
      xmlGroup.setExpanded(isExpanded);
      xmlGroup.setName(tempName);

      // Process all users
      Vector users = privateGroup.getUsersInGroup();
      // Persons are added in the order the BL group lists its users.
      for (Iterator userIter = users.iterator(); userIter.hasNext();) {
         BLUser user = (BLUser) userIter.next();
         XmlPerson xmlPerson = getPerson(user, uimCommunityId, sessionName);
         xmlGroup.addPerson(xmlPerson);
      }

      return xmlGroup;
   }
   
   private XmlPerson getPerson(BLUser user, String uimCommunityId, String sessionName) 
   {
      String userId = user.getBLId();
      STId stId = user.getId();
      String userName = getDisplayName(user);

      if (logger.isLoggable(Level.FINER))
         logger.logp(Level.FINER, getClass().getName(), "getPrivateGroup", 
          "USER [blId=" + userId + "] [name=" + userName + "] [STId=" + stId.getId() + "]");

      XmlPerson xmlPerson = null;
      String contactId = stId.getId();
  
      if (isExternal(stId)) {

         // Strips the three-character "@E " marker, so an id "@E abc" becomes "abc".
         String validId = contactId.substring("@E ".length());
         String gatewayName = stId.getCommunityName();
         
         if (gatewayName != null && gatewayName.length() > 0) {
            xmlPerson = new XmlPersonImpl(validId, true, gatewayName, "", uimCommunityId, sessionName);
         }
         else {
            xmlPerson = new XmlPersonImpl(validId, true, "", "", uimCommunityId, sessionName);            
         }  
                 
      } else {
         
         String gatewayName = stId.getCommunityName();
         
         if (gatewayName != null && gatewayName.length() > 0) {
            xmlPerson = new XmlPersonImpl(contactId, false, gatewayName, "", uimCommunityId, sessionName);
         }
         else {
            xmlPerson = new XmlPersonImpl(contactId, false, "", "", uimCommunityId, sessionName);            
         }
      }

      // The display name is set after construction and prefers a non-blank nickname, as chosen by
      // getDisplayName.
      xmlPerson.setDisplayName(userName);
      return xmlPerson;
   }

   private boolean isExternal(STId user) 
   {
      String id = user.getId();

      // Only the exact prefix "@E " with its trailing space marks an external contact.
      if (id.startsWith("@E "))
         return true;

      return false;
   }

   private String getDisplayName(BLUser user) 
   {
      String displayName = user.getName();
      String nickName = user.getNickName();

      // A non-blank nick name wins over the name.
      if (nickName != null && "".equals(nickName.trim()) == false)
         displayName = nickName;

      // A nickname made only of spaces falls back to the name, which is returned as it is, even if
      // null.
      return displayName;
   }

   /**
    * Places a group in the model. A name of the form Parent::Child is cut at its last ::, so
    * A::B::C becomes C and its parent is looked up under A::B. If that parent is missing or is not
    * private, the group becomes a root group, since only private groups take subgroups here.
    */
   private void processImportedGroups(XmlGroup group, HashMap groupsHash, XmlBuddyList blModel) 
   {
      String groupId = group.getName();

      if (groupId.indexOf("::") > -1) {
         
         // This is a group name contained in Group::SubGroup format.
         int index = groupId.lastIndexOf("::");
         // The rename comes after groupsHash was filled, so the hash keys still hold the full
         // paths that deeper children look up.
         group.setName(groupId.substring(index + 2));
         XmlGroup parent = (XmlGroup) groupsHash.get(groupId.substring(0, index));

         if (parent == null || XmlGroupUtil.isPrivateGroup(parent) == false) {    // Orphaned sub-group?
            blModel.addRootGroup(group);  
         } else 
            ((XmlPrivateGroup)parent).addSubGroup(group);
      } 
      else {
         // A name without :: is always a top-level group.
         blModel.addRootGroup(group);
      }
   }
   
   /**
    *  Parses the imported buddy list file.
    *
    *  @param   datContent   the contents of a user consent IM
    *
    *  @return  the XmlBuddyList
    */
   public XmlBuddyList parseDatToXml(String datContent, String sessionName) {
      
      // An empty model for the session is returned on any failure, so callers always get a list,
      // possibly only partly filled.
      XmlBuddyList blModel = new XmlBuddyListImpl(sessionName);

      try {
         BufferedReader inputReader = new BufferedReader(new StringReader(datContent));

         // The first line holds the version.

         String line = inputReader.readLine();

         // Only the first line decides the format, and both versions go through the same parser.
         // An unknown version leaves the model empty. Empty input makes readLine return null, so
         // indexOf throws and the catch below logs it.
         if (line.indexOf(DAT_VERSION_STRING_312) != -1) {
            parseDatFile(blModel, inputReader);
         } 
         else if (line.indexOf(DAT_VERSION_STRING_313) != -1) {
            parseDatFile(blModel, inputReader);
         }

      } catch (Exception e) {
         if (logger.isLoggable(Level.INFO))
            logger.logp(Level.INFO, getClass().getName(), "parseDatToXml", 
               "Exception: ", e);
      }
      
      return blModel;
   }

   // Reads the group and user lines that follow the version line.
   protected void parseDatFile(XmlBuddyList blModel, BufferedReader reader) 
      throws java.io.IOException {

      // Each user line is added to the most recent private group line. Users after a public group
      // line still go to the last private group seen, and users before any private group are
      // dropped.
      XmlPrivateGroup currentPrivateGroup = null ;  
      
      // Every parsed group and person gets the model's default community id; no per-line community
      // is read.
      String defaultUimCommunityId = ((XmlBuddyListImpl)blModel).getDefaultUimCommunityId();

      // Populate lookup hashtable.
      Hashtable lookup = new Hashtable();

      // A parent must appear before its children for the lookup to find it. writeList writes the
      // tree depth-first with parents first, so exported text meets this.
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {

         if (line.startsWith("G")) {    // it's a group entry

            // Each line is parsed in its own try block, so a bad group line is logged and skipped
            // while the rest of the text is still read. A line too short to parse leaves DatGroup
            // without a group and fails here.
            try {

               DatGroup datGroup = new DatGroup(line, defaultUimCommunityId) ;
               XmlGroup group = datGroup.getGroup();
               // The key is the group's short name, already cut to its last path segment by
               // DatGroup. It matches the parent name DatGroup returns, which is also a single
               // segment. Two groups with the same short name replace each other in the table.
               lookup.put(group.getName(), group);

               if (datGroup.getParentGroupName() == null)
                  blModel.addRootGroup(group);
               else {
                  // Get parent.
                  XmlGroup parent = (XmlGroup)lookup.get(datGroup.getParentGroupName()) ;
                  if (parent == null || XmlGroupUtil.isPrivateGroup(parent) == false) {  // Orphaned subgroup?
                  
                     blModel.addRootGroup(group) ;
                  } 
                  else {  // Common case: Parent already in hash.
                     ((XmlPrivateGroup)parent).addSubGroup(group);
                  }
               }
            
               // Public groups leave currentPrivateGroup unchanged, so users listed after a public
               // group join the previous private group.
               if (XmlGroupUtil.isPrivateGroup(group)) {
                  currentPrivateGroup = (XmlPrivateGroup)group;
               }         
            } catch (Exception e) {
               if (logger.isLoggable(Level.INFO)) {
                  logger.logp(Level.INFO, getClass().getName(), "parseDatFile", 
                     "Exception getting names from user consent IM: ", e);
               }
            }
         } 
         else if (line.startsWith("U")) {  // It's a user
   
            try {
               DatUser datUser = new DatUser(line, defaultUimCommunityId);
               XmlPerson person = datUser.getPerson();
      
               // A null person comes from a line DatUser ignores, such as the AIM pseudo user.
               if (currentPrivateGroup != null && person != null) {
                  currentPrivateGroup.addPerson(person);
               }
      
            } catch (Exception e) {
               if (logger.isLoggable(Level.INFO)) {
                  logger.logp(Level.INFO, getClass().getName(), "parseDatFile", 
                     "No users found in user consent IM. ", e);
               }
            }
         }
      }       
      
      lookup.clear();
   }   

   /**
    * Returns the DAT text, or null if writing fails.
    */
   public String parseXmlToDat(XmlBuddyList buddyListModel) {
      return getDatString(buddyListModel);
   }

   private   String getDatString(XmlBuddyList buddyListModel) {

      String result = null;  

      try {
         StringWriter writer = new StringWriter();
         // writeList closes this writer, which flushes the buffer into the StringWriter before
         // toString reads it.
         BufferedWriter bufferWriter = new BufferedWriter(writer);
         exportBuddyList(buddyListModel, bufferWriter);
         result = writer.toString();
         }
      catch (IOException ex) 
      {
         if (logger.isLoggable(Level.INFO))
            logger.logp(Level.INFO, getClass().getName(), "getDatString", 
               "Exception: ", ex);

         result = null;
      } 
      
      return result;
   }

   /**
    * Writes the DAT text to a file. A successful export closes the file writer through writeList,
    * and IO errors are only logged.
    */
   public void exportBuddyList(XmlBuddyList buddyListModel, File file) {
      try {         
         FileWriter writer = new FileWriter(file);
         exportBuddyList(buddyListModel, new BufferedWriter(writer));
      } catch (IOException ex) {         
         if (logger.isLoggable(Level.INFO))
            logger.logp(Level.INFO, getClass().getName(), "exportBuddyList", "Exception: ", ex);           
      }
   }

   /**
    *  Writes an XmlBuddyList in DAT format to the given writer
    *  and closes the writer.
    *
    *  @param  buddyListModel    the buddy list
    *  @param  writer  a buffered writer
    */
   public void exportBuddyList(XmlBuddyList buddyListModel, BufferedWriter writer) throws IOException {

      // The cast requires the model to be an XmlBuddyListImpl.
      String activeCommunityId = ((XmlBuddyListImpl)buddyListModel).getDefaultUimCommunityId();
      
      XmlGroup[] groups = buddyListModel.getRootGroups();
      ArrayList groupList = new ArrayList();

      for (int i = 0; i < groups.length; i++) {
         
         XmlGroup xmlGroup = groups[i];
         
         if (XmlGroupUtil.isPublicGroup(xmlGroup)) {
            
            XmlBaseGroup publicGroup = (XmlBaseGroup)xmlGroup;
            
            // acceptCommunity returns true for any pair, so every public root group is exported as
            // well.
            if (acceptCommunity(activeCommunityId, publicGroup.getUimCommunityId())) {
               groupList.add(new DatGroup(xmlGroup));
            }
         }
         else
            groupList.add(new DatGroup(xmlGroup));
      }

      // Writes the header and all groups, then closes the writer.
      writeList(writer, groupList, activeCommunityId);
   }

   private void writeList(BufferedWriter writer, List list, String activeUimCommunityId) 
      throws IOException {
        
      // The header always names the newer version, whichever version was read.
      writer.write("Version=" + DAT_VERSION_STRING_313);
      writer.newLine();

      for (Iterator iter = list.iterator(); iter.hasNext();)
      {
         DatGroup child = (DatGroup) iter.next();
         writeList(writer, child, activeUimCommunityId);
      }

      // This closes the writer for every caller, including a writer passed in to exportBuddyList.
      writer.close();
   }

   /**
    * Writes one group line, then its members unless the group is public, then each subgroup
    * recursively. This gives a depth-first order with parents ahead of children, as parseDatFile
    * needs.
    */
   private void writeList(BufferedWriter writer, DatGroup group, String activeUimCommunityId) 
      throws IOException{
        
      writer.write(group.getFileEntry());
      writer.newLine();

      if (!XmlGroupUtil.isPublicGroup(group.getGroup())) {

         List members = group.getMembers();

         for (Iterator iter = members.iterator(); iter.hasNext();) 
         {
            DatUser member = (DatUser) iter.next();
            // The cast requires every member to be an XmlPersonImpl.
            XmlPersonImpl person = (XmlPersonImpl)member.getPerson();
            
            // Some of the people in the group might not be from the default community
            if (acceptCommunity(activeUimCommunityId, person.getUimCommunityId())) {               
               writer.write(member.getFileEntry());
               writer.newLine();
            }
         }
      }

      List childGroups = group.getSubGroups();

      for (Iterator iter = childGroups.iterator(); iter.hasNext();) 
      {
         DatGroup childGroup = (DatGroup) iter.next();
         XmlGroup xmlGroup = childGroup.getGroup();

         if (XmlGroupUtil.isPublicGroup(xmlGroup)) {

            XmlBaseGroup publicGroup = (XmlBaseGroup)xmlGroup;

            if (acceptCommunity(activeUimCommunityId, publicGroup.getUimCommunityId())) {                  
               writeList(writer, childGroup, activeUimCommunityId);
            }
         }
         else
            writeList(writer, childGroup, activeUimCommunityId);
      }
   }

   /**
    * Accepts every pair of community ids, so none of the checks that call it drop a group or
    * person.
    */
   private boolean acceptCommunity(String activeUimCommunityId,
       String groupCommunityId) {
      return true;
   }

}

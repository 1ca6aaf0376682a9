package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListEvent;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListListener;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListService;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.buddylist.xml.internal.sync.BuddyListHelper;
import com.pelrara.sametime.buddylist.xml.internal.sync.SyncHelper;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.storage.StorageEvent;
import com.pelrara.sametime.storage.StorageService;
import com.pelrara.sametime.storage.StorageServiceListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

public class XmlBuddyListMgr extends STComp implements XmlBuddyListService,
        StorageServiceListener, LoginListener {
    private static final String CLASSIC_BUDDYLIST_REQUEST = "CLASSIC_BUDDYLIST_REQUEST";
    private static final String XML_BUDDYLIST_REQUEST = "XML_BUDDYLIST_REQUEST";
    private boolean enableSynchronization = true;
    private boolean xmlRequestInProgress = false;
    private boolean classicRequestInProgress = false;
    private String classicValue = null; //Classic BuddyList storage value from last getBuddyList
    private String xmlValue = null; //XML BuddyList storage value from last getBuddyList
    private int classicResult = -1, xmlResult = -1; //Storage result codes
    private XmlBuddyList latestXmlBuddyList = null;
    
    private static final int CLASSIC_BUDDY_LIST_STORAGE_KEY = 0;

    private STSession m_session = null;
    private StorageService m_storage = null;
    private CommunityService m_commService = null;
    private Hashtable m_ReqIds = new Hashtable();
    private Vector m_listeners = new Vector();
    private Logger m_logger = Logger
            .getLogger("com.pelrara.sametime.buddylist");
    
    protected static final int BL_SOURCE_LOCAL = 1;
    protected static final int BL_SOURCE_REMOTE = 2;
    protected static final int BL_SOURCE_IMPORT = 3;

    public XmlBuddyListMgr(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr", session);
        
        //Save reference to the STSession
        this.m_session = session;

        // Register ourself.
        m_session.registerComponent(getName(), this);

        // Grab storage component API.
        m_storage = (StorageService) m_session
                .getCompApi("com.pelrara.sametime.storage.StorageComp");
        m_storage.addStorageServiceListener(this);

        // Grab the community service.
        m_commService = (CommunityService) m_session
                .getCompApi("com.pelrara.sametime.community.STBase");
        m_commService.addLoginListener(this);
    }

    protected void start() {
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, getClass().getName(), "start", this
                    + " Started");
        }
    }

    protected void stop() {
        super.stop();

        if (m_storage != null) {
            m_storage.removeStorageServiceListener(this);
        }

        if (m_commService != null) {
            m_commService.removeLoginListener(this);
        }

        // Clear event listeners.
        m_listeners.removeAllElements();
        
        //Reset instance variables.
        this.latestXmlBuddyList = null;
        this.classicValue = null;
        this.xmlValue = null;
        latestXmlBuddyList = null;

        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, getClass().getName(), "stop", this
                    + " Stopped");
        }
    }

    /**
     * Called from STSession to process an STEvent
     * 
     * @param event
     *            STEvent to process
     */

    protected void processSTEvent(STEvent event) {
        if (event instanceof XmlBuddyListEvent) {
            processBuddyListEvent((XmlBuddyListEvent) event);
        } else {
            super.processSTEvent(event);
        }
    }

    /**
     * Called to process an XmlBuddyListEvent.
     * 
     * @param event
     *            XmlBuddyListEvent to process
     */
    private void processBuddyListEvent(XmlBuddyListEvent event) {
        Enumeration e = m_listeners.elements();
        while (e.hasMoreElements()) {
            XmlBuddyListListener listener = (XmlBuddyListListener) e.nextElement();
            listener.handleBuddyListEvent(event);
        }
    }

    /**
     * Registers an interest in Xml buddy list events.
     * <P>
     * 
     * @param listener
     *            Listener for various Xml BuddyList events.
     */
    public void addBuddyListListener(XmlBuddyListListener listener) {
        // Copy-on-write: a new Vector replaces the field, so processBuddyListEvent can enumerate
        // its snapshot while listeners are added or removed.
        Vector newListeners = (Vector) m_listeners.clone();
        newListeners.addElement(listener);
        m_listeners = newListeners;
    }

    /**
     * Removes the interest in Xml buddy lists events.
     * <P>
     * 
     * @param listener
     *            Listener for various Xml BuddyList events.
     */
    public void removeBuddyListListener(XmlBuddyListListener listener) {
        // Same copy-on-write as in addBuddyListListener; removing a listener that was never added
        // leaves the list unchanged.
        Vector newListeners = (Vector) m_listeners.clone();
        newListeners.removeElement(listener);
        m_listeners = newListeners;
    }

    /**
     * Constructs a buddy list from a string representing a buddy list in Xml.
     * 
     * @param xmlBuddyListStr
     *            Xml string of the buddy list.
     * 
     * @return returns an XmlBuddyList object that represents the string in
     * parameter.
     */

    public XmlBuddyList createBuddyListFromString(String xmlBuddyListStr) {
        // Local variable declarations.
        XmlBuddyListImpl buddyList = null;

        try {
            XmlBuddyListParser parser = new XmlBuddyListParser(m_session
                    .getName());
            // Drop anything after the last closing tag
            xmlBuddyListStr = verifyRemoteStorageXmlString(xmlBuddyListStr);
            // Log the value that is going to be parsed.
            if (m_logger.isLoggable(Level.FINEST)) {
                m_logger.finest(xmlBuddyListStr);
            }

            // Get an InputSource for the Xml string.
            StringReader stringReader = new StringReader(xmlBuddyListStr);
            InputSource inputSrc = new InputSource(stringReader);

            // Parse it!
            parser.parse(inputSrc);
            buddyList = parser.getBuddyList();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return buddyList;
    }

    /**
     * Constructs a buddy list from a byte array representing a buddy list in
     * Xml.
     * 
     * @param b
     *            UTF8 bytes of the Xml buddy list.
     * 
     * @return returns an XmlBuddyList object that represents the byte array in
     * parameter.
     */

    public XmlBuddyList createBuddyListFromBytes(byte[] b) {
        return createBuddyListFromString(this.getValueAsUTFString(b));
    }

    /**
     * Create a new empty buddylist
     * 
     * @return XmlBuddyList
     */

    public XmlBuddyList createNewBuddyList() {
        return new XmlBuddyListImpl(this.m_session.getName());
    }

    /**
     * With sync off, the request id maps to itself, which routes the reply to the plain branch of
     * attrQueried; with sync on, both formats are requested and tagged. The requests and the
     * reply handlers hold this manager's lock, so a reply that comes before its id is noted waits.
     */
    public synchronized void getBuddyList() {
        Integer id = null;
        
        if (!this.enableSynchronization) {
            id = m_storage.queryAttr(8193);
            m_ReqIds.put(id, id);
        } else {
            //Get the XML BuddyList
            id = m_storage.queryAttr(8193);
            m_ReqIds.put(id, XmlBuddyListMgr.XML_BUDDYLIST_REQUEST);
            this.xmlRequestInProgress = true;
            
            //Also get the Classic BuddyList
            id = m_storage.queryAttr(CLASSIC_BUDDY_LIST_STORAGE_KEY);
            // Both flags are set before any reply can clear them, so the merge waits for whichever
            // reply comes last.
            m_ReqIds.put(id, XmlBuddyListMgr.CLASSIC_BUDDYLIST_REQUEST);
            this.classicRequestInProgress = true;
        }
    }

    /**
     * Retrieve a buddylist from local disk file.
     * 
     * @return XmlBuddyList
     */
    public XmlBuddyList getBuddyList(String filename) {

        // Local variable declarations.
        XmlBuddyListImpl buddyList = null;

        try {
            // Open the file for reading and convert to an InputSource
            File buddyListFile = new File(filename);

            if (buddyListFile != null) {
                if (buddyListFile.exists()) {
                    // An empty file is treated like a missing one and yields null without being
                    // parsed.
                    if (buddyListFile.length() > 0) {
                        if (m_logger.isLoggable(Level.FINE)) {
                        }
                        FileInputStream fileInStream = new FileInputStream(
                                buddyListFile);

                        BufferedInputStream bufferedInStream = new BufferedInputStream(
                                fileInStream);

                        // The file is read in the platform default encoding (useUTF8 false),
                        // unlike the remote value, which is decoded as UTF8.
                        InputSource inputSource = this.getInputSource(
                                bufferedInStream, false);

                        // Parse it.
                        XmlBuddyListParser buddyListParser = new XmlBuddyListParser(
                                m_session.getName());
                        buddyListParser.parse(inputSource);
                        buddyList = buddyListParser.getBuddyList();
                    } else if (m_logger.isLoggable(Level.FINE)) {
                    }
                } else if (m_logger.isLoggable(Level.FINE)) {
                }
            } else if (m_logger.isLoggable(Level.FINE)) {
            }
        } catch (Exception exp) {
        }

        return buddyList;
    }

    /**
     * Store buddy list on the remotes service.
     * 
     *  
     */
    public void saveBuddyList(XmlBuddyList buddyList) {
        if (buddyList != null) {
            this.saveXmlBuddyList(buddyList, true);
            // The saved list becomes the baseline that later sync runs compare against to tell
            // which side another login changed.
            this.latestXmlBuddyList = buddyList;

            if (this.enableSynchronization) {
                this.saveClassicBuddyList(buddyList);
            }
        }
    }

    /**
     * Save the buddylist to disk in XML buddylist format
     *  
     */
    public void saveBuddyList(XmlBuddyList buddyList, String filename) {
        try {
            // overwrite any existing file
            File buddyListFile = new File(filename);
            FileOutputStream fileOutputStream = new FileOutputStream(
                    buddyListFile);
            XmlBuddyListWriter.getInstance().writeBuddyList(buddyList,
                    2, fileOutputStream);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Returns and input source for a given input stream
     * 
     * @param iStream
     *            InputStream for input source creation
     * @param useUTF8
     *            boolean saying if inputstream should be read using utf8
     *            encoding
     * 
     * @return InputSource created from input stream
     */
    protected InputSource getInputSource(InputStream iStream, boolean useUTF8) {
        InputSource inputSrc = null;

        if (useUTF8) {
            try {
                InputStreamReader reader = new InputStreamReader(iStream,
                        "UTF8");
                inputSrc = new InputSource(reader);
            } catch (UnsupportedEncodingException exp) {
                if (m_logger.isLoggable(Level.INFO)) {
                }

                //The platform does not support UTF8 encoding - so use the
                // default
                inputSrc = new InputSource(iStream);
            }
        } else {
            inputSrc = new InputSource(iStream);
        }
        return inputSrc;
    }

    protected byte[] getStorageBytes(String s, boolean useUTF8) {
        byte[] buffer = null;

        if (useUTF8) {
            try {
                buffer = s.getBytes("UTF8");
            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
                buffer = s.getBytes();
            }
        } else {
            buffer = s.getBytes();
        }

        return buffer;
    }

    public synchronized void attrQueried(StorageEvent e) {
        //Get the object related to the Storage response
		if (this.m_ReqIds.get(e.getRequestId()) != null) {
			//It's an XML BuddyList request
			if (this.m_ReqIds.get(e.getRequestId()).equals(XML_BUDDYLIST_REQUEST)) {
				//Get the storage result code and string
				this.xmlResult = e.getRequestResult();
				this.xmlValue = this.getStringValueFromStorageEvent(e, 8193, true);

				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest("Received XML BuddyList from storage: ");
					m_logger.finest(this.xmlValue);
				}

				//Set the reference tracking variable to false and perform
				//synchronization if Classic has finished already
				this.xmlRequestInProgress = false;
				// If the Classic reply is still pending, xmlValue is kept until that reply arrives
				// and triggers the merge.
				if (!this.classicRequestInProgress) {
					this.performBuddyListSynchronization();
					
					//Set the stored data variables to null to save memory
					this.classicValue = null;
					this.xmlValue = null;
				}
			//It's a Classic BuddyList request
			} else if (this.m_ReqIds.get(e.getRequestId()).equals(CLASSIC_BUDDYLIST_REQUEST)) {
				this.classicResult = e.getRequestResult();
				this.classicValue = this.getStringValueFromStorageEvent(e, CLASSIC_BUDDY_LIST_STORAGE_KEY, false);
	
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest("Received Classic BuddyList from storage: ");
					m_logger.finest(this.classicValue);
				}
	
				//Set the reference tracking variable to false and perform
				//synchronization if XML has finished already
				this.classicRequestInProgress = false;
				if (!this.xmlRequestInProgress) {
					this.performBuddyListSynchronization();
					
					//Set the stored data variables to null to save memory
					this.classicValue = null;
					this.xmlValue = null;
				}
			//For any other type of object, just process the storage result
			//as a normal BuddyList event
			} else {
				// Result code 0 means success; any other code is passed on to listeners inside a
				// retrieval-failed event.
				if (e.getRequestResult() == 0) {
					String xmlBuddyList = this.getStringValueFromStorageEvent(e, 8193, true);
	
					if (m_logger.isLoggable(Level.FINEST)) {
						m_logger.finest("Received XML BuddyList from storage: " + xmlBuddyList);
					}
	
					// A successful query that lacks the attribute in its list yields null, and no
					// event is sent.
					if(xmlBuddyList == null)
						return;
					try {
						this.latestXmlBuddyList = this
								.createBuddyListFromString(xmlBuddyList);
						// An unparsable string still yields an XmlBuddyListImpl flagged as failed,
						// reported here with code 110 instead of the list.
						if (((XmlBuddyListImpl)latestXmlBuddyList).failedParse()) {
							sendEvent(new XmlBuddyListEvent(this,
									4,
									110));
						} else {
							this.returnLatestXmlBuddyList();
						}
						this.classicValue = null;
						this.xmlValue = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					sendEvent(new XmlBuddyListEvent(this,
							4, e
									.getRequestResult()));
				}
			}
	
			// Remove request ID so we can process a delivered storage event.
			m_ReqIds.remove(e.getRequestId());
		}
    }

    public synchronized void attrStored(StorageEvent e) {
        // Only stores tracked by saveXmlBuddyList with trackID set are reported; Classic saves and
        // sync-internal XML saves are never tracked, so they raise no event.
        if (m_ReqIds.remove(e.getRequestId()) != null) {
            if (e.getRequestResult() == 0) {
                Enumeration reps = e.getAttrList().elements();
                STAttribute attr = null;
                // Stops at the first attribute with the XML key; other keys in the reply are
                // ignored.
                while (reps.hasMoreElements() && attr == null) {
                    STAttribute rep = (STAttribute) reps.nextElement();
                    if (rep.getKey() == 8193) {
                        attr = rep;
                    }
                }
                if (attr != null) {
                    if (m_logger.isLoggable(Level.FINER)) {
                        m_logger.logp(Level.FINER, getClass().getName(),
                                "attrStored", "BuddyListMgr.attrStored");
                    }
                    try {
                        String xmlString = this.getValueAsUTFString(attr
                                .getValue());
                        XmlBuddyList xmlBuddyList = this
                                .createBuddyListFromString(xmlString);
                        sendEvent(new XmlBuddyListEvent(this,
                                7,
                                xmlBuddyList));
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            } else {
                //  Pass along an error event saying we failed, without the
                //  result code.
                sendEvent(new XmlBuddyListEvent(this,
                        8));
            }
        }
    }

    public void serviceUnavailable(StorageEvent e) {
        sendEvent(new XmlBuddyListEvent(this,
                101));
    }

    public void serviceAvailable(StorageEvent e) {
        sendEvent(new XmlBuddyListEvent(this,
                102));
    }

    public void attrUpdated(StorageEvent e) {
        // Report a remote change once if the XML buddy list key, or the
        // Classic one while synchronization is on, was updated.

        int[] updKeys = e.getUpdatedKeys();
        boolean updateSent = false;
        // The loop stops after the first matching key, so one update event is sent even when both
        // keys changed together.
        for (int i = 0; i < updKeys.length && !updateSent; i++) {
            // The Classic key counts only while synchronization is on, because only then does this
            // manager keep the two formats in step.
            if (updKeys[i] == 8193 || (updKeys[i] == CLASSIC_BUDDY_LIST_STORAGE_KEY && this.enableSynchronization)) {
                sendEvent(new XmlBuddyListEvent(this,
                        107));
                updateSent = true;
            }
        }
    }

    public String getValueAsUTFString(byte[] buf) {
        String str = null;

        try {
            str = new String(buf,
                    "UTF8");
        } catch (java.io.UnsupportedEncodingException e) {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.log(Level.WARNING, e.getMessage(), e);
            }
            str = new String(buf);
        }
        return str;
    }

    /**
     * The type argument is not used; the group type is always "public".
     */
    public XmlPublicGroup createPublicGroup(String groupId, String name, String type) {
       return new XmlPublicGroupImpl(groupId, name, "public",
              STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),
              true);
    }

    /**
     * The name argument is not used; the group is created with an empty name.
     */
    public XmlPublicGroup createPublicGroup(String groupId, String name) {
        return new XmlPublicGroupImpl(groupId, "", "public",
               STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),
               true);
    }

    public XmlPublicGroup createPublicGroup(STGroup group) {
        return new XmlPublicGroupImpl(group,
               STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),
               true);
    }

    public XmlPrivateGroup createPrivateGroup(String name) {
        XmlPrivateGroupImpl privateGroup = new XmlPrivateGroupImpl(name);
        privateGroup.setName(name);
        return privateGroup;
    }

    /**
     * @param personId
     * @param isContactList
     * @param name
     * @param communityId
     * @return the new XmlPerson
     */
    public XmlPerson createPerson(String personId, boolean isContactList, String name,  String communityId) {
        return new XmlPersonImpl(personId, isContactList, name, communityId, STSessionHelperMgr.getInstance()
                               .getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),
                               m_session.getName());
     }

    /**
     * @return an XmlPerson for the given user
     */
    public XmlPerson createPerson(STUser stUser) {
        // The person is built with an empty name, and the user's display name is set just after.
        XmlPerson person = new XmlPersonImpl(stUser.getId().getId(), false,"", stUser.getId().getCommunityName(),
               STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).getXmlBlUimCommunityId(),
               m_session.getName());
        person.setDisplayName(stUser.getDisplayName());
        
        return person;
    }
    
    /**
     * Cuts off anything that follows the last '>' of the stored XML string.
     */
    public static String verifyRemoteStorageXmlString(String xmlString)
    {
        if(xmlString != null)
        {
            // When there is no '>', lastIndexOf gives -1 and endIdx becomes 0, so the whole string
            // is cut to "". Example: "<a/>xx" has its last '>' at index 3, so endIdx is 4 and the
            // result is "<a/>".
            int endIdx = xmlString.lastIndexOf('>');
            endIdx++;
            
            if(xmlString.length() > endIdx)
                xmlString = xmlString.substring(0, endIdx);
        }
        else
        {
            xmlString = null;  
        }
        
        return xmlString;
    }
    
    /**
     * Pull a String value from a StorageEvent object for the given attribute key.
     * @param event The StorageEvent with the attribute (and returned value) in its attribute list 
     * @param key Storage attribute key
     * @param useUTF if the value should be decoded from UTF8 bytes
     * @return The value for the given storage attribute key in the given StorageEvent object 
     */
    private String getStringValueFromStorageEvent(StorageEvent event, int key, boolean useUTF) {
    	// The attribute list is read before the null check below, so a null event fails here
    	// rather than returning null.
    	Vector attr = event.getAttrList();
    	STAttribute xmlAttr = null;
		String value = null;
		
    	//Get the Storage attribute from the StorageEvent
    	if (event != null && event.getAttrList() != null) {
     	   Enumeration reps = attr.elements();
     	   while (reps.hasMoreElements() && xmlAttr == null) {
     	      STAttribute rep = (STAttribute)reps.nextElement();
     	      if (rep.getKey() == key) {
     	    	  if (rep != null) { //Shouldn't be null
     	    		  if(useUTF) {
     	    			value = this.getValueAsUTFString(rep.getValue());
     	    		  } else {
     	    			value = rep.getString();
     	    		  }
     	    		  xmlAttr = rep;
     	    	  }
     	      }
     	   }
     	}
	   
	   // The value is trimmed, so a blank stored value comes back as "", which the sync logic
	   // treats as an absent list.
	   return (value != null) ? value.trim() : value; //Trim and return the string
    }
    
	/**
	 * Synchronize the XML and Classic versions of the users buddy list.
	 */
	private void performBuddyListSynchronization() {
		boolean xmlBuddyListExists = false;
		boolean classicBuddyListExists = false;
		
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.finest("Performing synchronization of XML and Classic BuddyLists.");

		//Get booleans representing the storage status of the XML and Classic BuddyLists
		if (this.xmlResult == 0 && this.xmlValue != null &&
			!this.xmlValue.trim().equals("")) {
			xmlBuddyListExists = true;
		}
		
		if (this.classicResult == 0 && this.classicValue != null &&
			!this.classicValue.trim().equals("")) {
			classicBuddyListExists = true;
		}
		
		//BuddyList synchronization cases:
		//No buddy lists exist, return retrieval failed event
		if (!(xmlBuddyListExists) && !(classicBuddyListExists)) {
			if (m_logger.isLoggable(Level.FINEST))
				m_logger.finest("BuddyList Sync Case: Neither XML or Classic exist - return retrieval failed event.");
			
			this.sendEvent(new XmlBuddyListEvent(this,
					4, this.xmlResult));
		//Classic exists, but not XML. XML does not exist for new users or if the
		//storage attribute is not found, otherwise return retrieval failed event.
		} else if (!(xmlBuddyListExists) && classicBuddyListExists){ 
			// Result 17 or an empty value marks a list that was never stored, so the Classic one
			// is converted; any other failure code is reported to listeners rather than
			// overwriting the XML list.
			if (this.xmlResult == 17 || (this.xmlValue != null && this.xmlValue.equals(""))) {
				//Convert the Classic BuddyList to XML and store the new XML
				//BuddyList in storage.
				if (m_logger.isLoggable(Level.FINEST))
					m_logger.finest("BuddyList Sync Case: Classic exists but XML does not -> convert Classic to XML.");
				
				this.latestXmlBuddyList = BuddyListHelper.getInstance().parseDatToXml(this.classicValue, m_session.getName());
				
				// This store is untracked, so attrStored sends no extra event; listeners get the
				// list through returnLatestXmlBuddyList.
				this.saveXmlBuddyList(this.latestXmlBuddyList, false);
				this.returnLatestXmlBuddyList();
			} else {
				if (m_logger.isLoggable(Level.FINEST))
					m_logger.finest("BuddyList Sync Case: Classic exists but an error occurred retrieving the XML BuddyList: " + this.xmlResult);
				
				this.sendEvent(new XmlBuddyListEvent(this,
					4, this.xmlResult));
			}
		//XML exists, but not Classic. Classic does not exist for new users or if
		//the storage attribute is not found, otherwise return retrieval failed event.
		} else if (xmlBuddyListExists && !(classicBuddyListExists)){ 
			// Mirror of the case above: the XML list is copied to Classic only when the Classic
			// one is absent (17 or empty).
			if (this.classicResult == 17 || (this.classicValue != null && this.classicValue.equals(""))) {
				//Convert the XML BuddyList to Classic and store the new Classic
				//BuddyList in storage.
				if (m_logger.isLoggable(Level.FINEST))
					m_logger.finest("BuddyList Sync Case: XML exists but Classic does not -> convert XML to Classic.");
				
				this.latestXmlBuddyList = this.createBuddyListFromString(this.xmlValue);
				if (((XmlBuddyListImpl)latestXmlBuddyList).failedParse()) {
					sendEvent(new XmlBuddyListEvent(this,
							4,
							110));
				} else {
					this.saveClassicBuddyList(this.latestXmlBuddyList);
					this.returnLatestXmlBuddyList();
				}
			} else {
				if (m_logger.isLoggable(Level.FINEST))
					m_logger.finest("BuddyList Sync Case: XML exists but an error occurred retrieving the Classic BuddyList: " + this.classicResult);
				
				this.sendEvent(new XmlBuddyListEvent(this,
					4, this.classicResult));
			}
		//Both version exist, begin a synchronization action
		} else if (xmlBuddyListExists && classicBuddyListExists) { 
			if (m_logger.isLoggable(Level.FINEST))
				m_logger.finest("BuddyList Sync Case: Both XML and Classic exist.");
			
			//Convert the XML and Classic BuddyList strings into XmlBuddyList objects
			XmlBuddyList currentXmlBuddyList = createBuddyListFromString(this.xmlValue);
			if (((XmlBuddyListImpl)currentXmlBuddyList).failedParse()) {
				sendEvent(new XmlBuddyListEvent(this,
						4,
						110));
			} else
			{
				XmlBuddyList currentClassicBuddyListAsXml = BuddyListHelper.getInstance().parseDatToXml(this.classicValue, m_session.getName());
				((XmlBuddyListImpl) currentClassicBuddyListAsXml)
						.setCommunityConfigs(((XmlBuddyListImpl) currentXmlBuddyList)
								.getCommunityConfigs());
				
				//Check if the lists are exactly equal - if so, then they are in sync
				//and nothing needs to be done
				if (((XmlBuddyListImpl)currentXmlBuddyList).equalsClassicList(currentClassicBuddyListAsXml)) {
					if (m_logger.isLoggable(Level.FINEST))
						m_logger.finest("The buddylists are equal - no synchronization needed.");
	
					this.latestXmlBuddyList = currentXmlBuddyList;
				//But if the lists aren't equal, then a synchronization needs to occur.  If no
				//"latest" BuddyList is held in memory yet, this is the initial retrieval,
				//so perform a full two way merge.
				} else if (this.latestXmlBuddyList == null) {
					if (m_logger.isLoggable(Level.FINEST))
						m_logger.finest("Initial BuddyList Sync Case: Both XML and Classic exist and are not equal -> do a full merge.");
					
					//Combine the lists
					this.performFullMerge(currentClassicBuddyListAsXml, currentXmlBuddyList);
				//One of the BuddyLists has been changed, so store the changed one
				//in the other format too
				} else {
					//If the current XML BuddyList matches the former XmlBuddyList, the Classic
					//one was changed, so save the Classic version as XML
					if (currentXmlBuddyList.equals(this.latestXmlBuddyList)) {
						if (m_logger.isLoggable(Level.FINEST))
							m_logger.finest("BuddyList Sync Update Case: Classic has been changed by another login.");
	
						this.latestXmlBuddyList = currentClassicBuddyListAsXml;
						this.saveXmlBuddyList(this.latestXmlBuddyList, false);
					//If the former XmlBuddyList matches the current Classic BuddyList, the XML
					//one was changed, so save the XML version as Classic
					} else if (((XmlBuddyListImpl)this.latestXmlBuddyList).equalsClassicList(currentClassicBuddyListAsXml)) {
						if (m_logger.isLoggable(Level.FINEST))
							m_logger.finest("BuddyList Sync Update Case: XML has been changed by another login.");
						
						this.latestXmlBuddyList = currentXmlBuddyList;
						this.saveClassicBuddyList(this.latestXmlBuddyList);
					}
				}
				
				//After any possible synchronization (or none of it had to be done), return
				//the latest version of the XmlBuddyList
				this.returnLatestXmlBuddyList();
			}
		}
	}
    
	/**
	 * Converts the XmlBuddyList in the method parameter to a Classic BuddyList and store it.
	 * @param xmlBuddyList The XmlBuddyList that needs to be stored as a Classic BuddyList
	 */
	private void saveClassicBuddyList(XmlBuddyList xmlBuddyList) {
		if (xmlBuddyList != null) {
			String classicBuddyListString = BuddyListHelper.getInstance().parseXmlToDat(xmlBuddyList);

			//Create and store the new Classic BuddyList in storage
			STAttribute newAttr = new STAttribute(CLASSIC_BUDDY_LIST_STORAGE_KEY, classicBuddyListString);
			this.m_storage.storeAttr(newAttr);
		}
	}
	
	/**
	 * This method stores the provided XmlBuddyList in storage.
	 * @param xmlBuddyList The XmlBuddyList to save to storage
	 * @param trackID if the storage request id should be tracked
	 */
	private synchronized void saveXmlBuddyList(XmlBuddyList xmlBuddyList, boolean trackID) {
	    //Convert buddy list to XML and store it in Remote Storage
	    String xmlStr = XmlBuddyListWriter.getInstance().getBuddyListAsString(xmlBuddyList, 0);

	    //  Convert to a sequence of bytes.
	    byte[] buf = this.getStorageBytes(xmlStr, true);     
	    if (m_logger.isLoggable(Level.FINER)) {
           m_logger.logp(Level.FINER,  getClass().getName(), "setBuddyList", "BuddyListMgr.saveBuddyList--> buffer : "+xmlStr); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    
	    //  Store all of its entries in the buddy list.
	    STAttribute rep = new STAttribute(8193, buf);
	    Integer id = m_storage.storeAttr(rep);
	    // Only user-initiated saves are tracked, so only they produce the stored event in
	    // attrStored.
	    if (trackID) {
	    	m_ReqIds.put(id, id);
	    }
	}
    
    /**
	 * Performs the full sync between the new XML Buddy List and
	 * the old buddy list (in Classic format).
	 */
	private void performFullMerge(XmlBuddyList oldBuddyList,
			XmlBuddyList newBuddyList) {
		try {
			if (m_logger.isLoggable(Level.FINEST))
				m_logger.finest("Performing full synchronization of XML and Classic BuddyLists.");
			
            // The Classic list is passed as the old list and the XML one as the new list when they
            // are resolved.
            this.latestXmlBuddyList = SyncHelper.getInstance(m_session.getName()).resolveImportedBuddyList(oldBuddyList, newBuddyList);
			
            ((XmlBuddyListImpl) this.latestXmlBuddyList)
					.setCommunityConfigs(((XmlBuddyListImpl) newBuddyList)
							.getCommunityConfigs());

			//Save the new XmlBuddyList in XML BuddyList form
			this.saveXmlBuddyList(this.latestXmlBuddyList, false);

			//Save the new XmlBuddyList in Classic BuddyList form
			this.saveClassicBuddyList(this.latestXmlBuddyList);
		} catch (Exception exp) {
			m_logger.logp(Level.WARNING, "XmlBuddyListMgr", //$NON-NLS-1$
					"performFullMerge", "Exception while synchronizing the XML and Classic BuddyLists", //$NON-NLS-1$
					exp);
		}
	}
	
	/**
	 * This method sends an XmlBuddyListEvent to listeners containing the
	 * latest version of the XmlBuddyList.
	 */
	private void returnLatestXmlBuddyList() {
		this.sendEvent(new XmlBuddyListEvent(this,
				3,
				this.latestXmlBuddyList));
	}

	public void setSynchronizeBuddyLists(boolean turnOn) {
		this.enableSynchronization = turnOn;
		
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.finest("BuddyList Synchronization is now " + (this.enableSynchronization ? "enabled" : "disabled"));
	}

	public void loggedIn(LoginEvent e) {
		Login login = m_commService.getLogin();
		if (login != null) {
			STUserInstance userInstance = login.getMyUserInstance();
			if (userInstance != null) {
				// Name and id are stored in the session helper, where later group and person
				// factories read the community id for this session.
				STSessionHelperMgr.getInstance().getSTSessionHelper(this.m_session.getName()).setXmlBlUserName(userInstance.getDisplayName());
				STSessionHelperMgr.getInstance().getSTSessionHelper(this.m_session.getName()).setXmlBlUserId(userInstance.getId().getId());
			}
		}
	}
	
	public void loggedOut(LoginEvent e) {
		//Nothing to do on logout
	}

}

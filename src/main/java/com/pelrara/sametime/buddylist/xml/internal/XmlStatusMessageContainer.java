package com.pelrara.sametime.buddylist.xml.internal;

import java.util.LinkedList;

/**
   *  This class is used to store status messages for a person.
  */

public class XmlStatusMessageContainer {

   /** The linked list of status messages. */
   private final LinkedList msgList = new LinkedList();

   /** The default capacity for a list of status messages. */
   private int capacity = 6;
    
   /**
     *  Constructs a status message container.
    */
    public XmlStatusMessageContainer() {}

   /**
     *  Constructs a status message container.
    */
   public XmlStatusMessageContainer(String statusMsg) {
      // A null message is stored here, unlike the add methods, which ignore null.
      msgList.add(statusMsg);
   }

   /**
     *  Adds a status message to the end of the list.
     *  If the maximum capacity has been reached, the new 
     *  status message is not added to the list.
     *
     *  @param      statusMsg                     a status message.
    */
   public void addLast(String statusMsg) {
      
      if (statusMsg == null) return;
      
      // A full list silently drops the new message, even when it is already in the list and would
      // only have moved to the end.
      if (isFull()) return; 
      
      // Duplicates are not allowed - the new message is moved
      // to the end of the list if it already exists.
      if (msgList.contains(statusMsg))
         msgList.remove(statusMsg);
         
      // A message that was already present is removed first, so after this line it appears exactly
      // once, at the tail.
      msgList.addLast(statusMsg);     
   }
   
   /**
     *  Adds a status message to the end of the list.
     *  If the maximum capacity has been reached, the last status
     *  message is removed (if <i>removeBeforeCapacityReached</i> is
     *  <i>true</i>) and the new status message is added to the end 
     *  of the list.
     *
     *  @param      statusMsg                     a status message.
     *  @param      removeBeforeCapacityReached   if <b>true</b>, 
     *                                            the last status 
     *                                            message is 
     *                                            removed from 
     *                                            the list before
     *                                            the capacity 
     *                                            is reached.
    */
   public void addLast(String statusMsg, boolean removeBeforeCapacityReached) {
      
      if (statusMsg == null) return;
      
      // Duplicates are not allowed - the new message is moved
      // to the end of the list if it already exists.
      if (msgList.contains(statusMsg))
         msgList.remove(statusMsg);
      
      // The duplicate is removed before the capacity check, so re-adding an existing message to a
      // full list frees a slot and evicts nothing.
      if (isFull() && removeBeforeCapacityReached)
           msgList.removeLast();        
         
      // With removeBeforeCapacityReached false, a full list still grows here, so the size can
      // exceed capacity.
      msgList.addLast(statusMsg);    
   }

   /**
     *  Checks if a specified status message is contained in the list.
     *
     *  @param      statusMsg             a status message.
     *
     *  @return   <b>true</b>             if the list contains the status message.
     *            <b>false</b>            otherwise.
     *
    */
   public boolean containsMessage(String statusMsg) {
      return msgList.contains(statusMsg);
   }

   /**
     *  Returns all status messages in an array.
     *
     *  @return   a string array with all status messages.
    */
   public String[] getAllMessages() {
      return (String[])msgList.toArray(new String[msgList.size()]);
   }

   /**
     *  Returns maximum number of status messages allowed in the list.
     *
     *  @return   the maximum capacity.
    */
   public int getCapacity() {
      return capacity;
   }

   /**
     *  Returns the first status message in the list.
     *
     *  @return   the first status message in the list. 
     *            If the list was empty, <b>null</b> is returned.
    */
   public String getFirstMessage() {
      return (msgList.isEmpty()) ? null : (String)msgList.getFirst();
   }

   /**
     *  Returns the last status message in the list.
     *
     *  @return   the last status message in the list.
     *            If the list was empty, <b>null</b> is returned.
    */
   public String getLastMessage() {
      return (msgList.isEmpty()) ? null : (String)msgList.getLast();
   }

   /**
     *  Returns number of status messages currently in the list.
     *
     *  @return   the list size
    */
   public int getSize() {
      return msgList.size();
   }

   /**
     *  Returns whether the maximum number of status messages have been added to the list.
     *
     *  @return   <b>true</b>   if the maximum number of messages have been added to the list.
     *            <b>false</b>  otherwise.
     *
    */
   public boolean isFull() {
      // Uses >= so a list already above capacity, for example after lowering it with setCapacity,
      // still counts as full.
      return (msgList.size() >= capacity);
   }

   /**
     *  Moves a status message to the beginning of the list.
     *  If the status message does not exist yet and the list has reached its 
     *  maximum capacity, the last status message is removed from the list 
     *  before the new status message is added.
     *
     *  @param      statusMsg                     the status message to promote to first position.
    */
   public void promoteMessage(String statusMsg) {
      
      if (statusMsg == null) return;
      
      // Duplicates are not allowed.
      if (msgList.contains(statusMsg))
         msgList.remove(statusMsg);
      
      // Eviction is from the tail, the opposite end from the insert, so the oldest entries at the
      // back are dropped first.
      if (isFull()) msgList.removeLast(); 
      
      msgList.addFirst(statusMsg);     
   }

   /**
     *  Removes all of the status messages from the list.
    */
   public void reset() {
      msgList.clear();   
   }
  

   /**
     *  Sets the maximum capacity for a list of status messages.
     *
     *  @param      capacity      the new status message capacity.
    */
   public void setCapacity(int capacity) {
      // Existing messages are not trimmed, so the size can stay above a lowered capacity until
      // entries are removed.
      this.capacity = capacity;
   }
}

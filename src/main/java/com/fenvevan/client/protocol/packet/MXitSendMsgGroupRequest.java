package com.fenvevan.client.protocol.packet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Command Pseudo-code
 * 
 * 
 * CTCP_SEND_MS_GROUP_REQUEST: GCS_Header MSGroup MSNumJids {MSJid} MSMsg MSType MSFlags MSNumIds {MSSeqId}
 * 
 */
public class MXitSendMsgGroupRequest extends MXitRequest {
   private String msGroup = null;
   private List<String> msJids = new LinkedList<String>();
   private String msMsg = null;
   private int msType = 0;
   private long msFlags = 0;
   private List<String> msIds = new LinkedList<String>();

   public MXitSendMsgGroupRequest(int version, String msisdn, int sequence, int sessionId, String msGroup, String msMsg, int msType, long msFlags) {
      super(version, sessionId, sequence, 34, msisdn);
      this.msGroup = msGroup;
      this.msMsg = msMsg;
      this.msType = msType;
      this.msFlags = msFlags;
   }

   public MXitSendMsgGroupRequest(int version, String msisdn, int sequence, int sessionId, String msGroup, List<String> msJids, String msMsg, int msType, long msFlags) {
      super(version, sessionId, sequence, 34, msisdn);
      this.msGroup = msGroup;
      setJids(msJids);
      this.msMsg = msMsg;
      this.msType = msType;
      this.msFlags = msFlags;
   }

   public MXitSendMsgGroupRequest(int version, String msisdn, String msGroup, String msMsg, int msType, long msFlags) {
      super(version, 34, msisdn);
      this.msGroup = msGroup;
      this.msMsg = msMsg;
      this.msType = msType;
      this.msFlags = msFlags;
   }

   public MXitSendMsgGroupRequest(int version, String msisdn, String msGroup, List<String> msJids, String msMsg, int msType, long msFlags) {
      super(version, 34, msisdn);
      this.msGroup = msGroup;

      this.msMsg = msMsg;
      this.msType = msType;
      this.msFlags = msFlags;
      setJids(msJids);
   }

   public MXitSendMsgGroupRequest(int version, String msisdn, String msGroup, List<String> msJids, String msMsg, int msType, long msFlags, List<String> msIds) {
      super(version, 34, msisdn);
      this.msGroup = msGroup;

      this.msMsg = msMsg;
      this.msType = msType;
      this.msFlags = msFlags;
      setJids(msJids);
      setIds(msIds);
   }

   @Override
   protected void getCr(StringBuilder cr) {

   }

   @Override
   protected void getMs(StringBuilder ms) {
      // MSGroup
      ms.append("ms=").append(msGroup == null ? "" : msGroup);

      // MSNumJids
      int numJids = 0;
      for (String jid : msJids) {
         if (jid != null) {
            numJids++;
         }
      }
      ms.append('\u0001').append(numJids);

      // MSJids
      for (String jid : msJids) {
         if (jid != null) {
            ms.append('\u0001').append(jid);
         }
      }

      // MSMsg
      ms.append('\u0001').append(msMsg == null ? "" : msMsg);

      // MSType
      ms.append('\u0001').append(msType);

      // MSFlags
      ms.append('\u0001').append(msFlags);

      // V66
      if (version >= 66) {
         // NumIds
         ms.append('\u0001').append(msIds.size());

         // Ids (SeqNos)
         for (String id : msIds) {
            if (id != null) {
               ms.append('\u0001').append(id);
            }
         }
      }
   }

   // MS

   /**
    * @return the msGroup
    */
   public String getMsGroup() {
      return msGroup;
   }

   /**
    * @param msGroup
    *           the msGroup to set
    */
   public void setMsGroup(String msGroup) {
      this.msGroup = msGroup;
   }

   /**
    * @param jid
    */
   public boolean addMsJid(String jid) {
      return msJids.add(jid);
   }

   /**
    * @param jid
    */
   public void removeMsJid(String jid) {
      msJids.remove(jid);
   }

   public List<String> getJids() {
      return msJids;
   }

   /**
    * @param jids
    */
   public void setJids(List<String> jids) {
      msJids.clear();
      msJids.addAll(jids);
   }

   /**
    * @return the msMsg
    */
   public String getMsMsg() {
      return msMsg;
   }

   /**
    * @param msMsg
    *           the msMsg to set
    */
   public void setMsMsg(String msMsg) {
      this.msMsg = msMsg;
   }

   /**
    * @return the msType
    */
   public int getMsType() {
      return msType;
   }

   /**
    * @param msType
    *           the msType to set
    */
   public void setMsType(int msType) {
      this.msType = msType;
   }

   /**
    * @return the msFlags
    */
   public long getMsFlags() {
      return msFlags;
   }

   /**
    * @param msFlags
    *           the msFlags to set
    */
   public void setMsFlags(int msFlags) {
      this.msFlags = msFlags;
   }

   /**
    * @param id
    */
   public boolean addMsId(String id) {
      return msIds.add(id);
   }

   /**
    * @param id
    */
   public void removeMsId(String id) {
      msIds.remove(id);
   }

   public List<String> getIds() {
      return msIds;
   }

   /**
    * @param ids
    */
   public void setIds(List<String> ids) {
      msIds.clear();
      msIds.addAll(ids);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("MXitSendMsgGroupRequest {").append(super.toString()).append(" msGroup=[").append(msGroup).append("] msNumJids=[").append(msJids.size()).append("] Jids=[");
      Iterator<String> iter = msJids.iterator();
      while (iter.hasNext()) {
         String jid = iter.next();
         sb.append(" ").append(jid);
      }
      sb.append("]");

      sb.append(" msMsg=[").append(msMsg).append("] msType=[").append(msType).append("] msFlags=[").append(msFlags).append("] msNumIds=[").append(msIds.size()).append("] msIds=[");

      iter = msIds.iterator();
      while (iter.hasNext()) {
         String id = iter.next();
         sb.append(" ").append(id);
      }

      sb.append("]}");
      return sb.toString();
   }

}

/*
 * Holds the subscription entries of a response with code 51 and writes each one as a record when
 * the response is serialized. Entries come in through addSubscription, or are replaced all at once
 * through setMsSubscriptions, and all of them end up in one HashSet. The getRecords override walks
 * that set and writes the fields of each entry joined by \001 and ended by \000. It adds two extra
 * fields when version is 53 or more. Subscription is an inner class, so each entry is bound to the
 * response that created it.
 */
package com.fenvevan.client.protocol.packet;

import java.util.HashSet;
import java.util.Set;

public class MXitGetSubscriptionResponse extends MXitResponse {
	/**
	 * This live set is shared by the getter, both adders and getRecords. Subscription keeps
	 * Object's equals and hashCode, so entries with equal fields are all kept. Iteration order,
	 * and with it the record order, is not specified.
	 */
	Set<Subscription> msSubscriptions = new HashSet<Subscription>();

	public MXitGetSubscriptionResponse(int version, int seqNo) {
		super(version, seqNo, 51);
	}

	/**
	 * In the error form the version is fixed at 0, so any subscriptions added later would never
	 * get the fields that begin at version 53.
	 */
	public MXitGetSubscriptionResponse(int seqNo, int errorCode, String errorMsg) {
		super(0, seqNo, 51, errorCode, errorMsg);
	}

	public boolean addSubscription(String msisdn, String nickname, int type, boolean hiddenMsisdn, String msg, String groupchatmod) {
		return msSubscriptions.add(new Subscription(msisdn, nickname, type, hiddenMsisdn, msg, groupchatmod));
	}
	/**
	 * This shorter form leaves msg and groupChatMod null, and getRecords writes those as empty
	 * fields at version 53 or later.
	 */
	public boolean addSubscription(String msisdn, String nickname, int type, boolean hiddenMsisdn) {
		return msSubscriptions.add(new Subscription(msisdn, nickname, type, hiddenMsisdn));
	}

	public Set<Subscription> getMsSubscriptions() {
		return msSubscriptions;
	}

	/**
	 * Copies into the existing set instead of keeping the caller's set, so references from earlier
	 * getMsSubscriptions calls stay valid. Passing that same set clears it before the copy, and
	 * the result is empty.
	 */
	public void setMsSubscriptions(Set<Subscription> msSubscriptions) {
		this.msSubscriptions.clear();
		this.msSubscriptions.addAll(msSubscriptions);
	}


	@Override
	protected void getRecords(StringBuilder rec) {
		/* Build subscription records */
		for (Subscription value : msSubscriptions) {
			// Null entries are skipped and produce no record, and null strings become empty
			// fields. Example at version 50: msisdn a, nickname null, type 2 and hidden true give
			// a\001\0012\0011\000.
			if (value != null) {
				rec.append(value.msisdn == null ? "" : value.msisdn).append('\001').append(value.nickName == null ? "" : value.nickName).append('\001').append("" + value.type)
						.append('\001').append(value.HiddenMsisdn ? '1' : '0');
				// From version 53 on, msg and groupChatMod follow as the fifth and sixth fields.
				if (version >= 53) {
					rec.append('\001').append(value.msg == null ? "" : value.msg).append('\001').append(value.groupChatMod == null ? "" : value.groupChatMod);
				}
				rec.append('\000');
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MXitGetSubscriptionResponse {").append(super.toString());
		for (Subscription sub : msSubscriptions) {
			sb.append(sub.toString()).append("\n");
		}
		return sb.append("}").toString();
	}
	
	public class Subscription {
		private String msisdn = null;
		private String nickName = null;
		private int type = 0;
		private boolean HiddenMsisdn = false;
		private String msg = null;
		private String groupChatMod = null;
		

		public Subscription(String msisdn, String nickName, int type, boolean hiddenMsisdn) {
			this.msisdn = msisdn;
			this.nickName = nickName;
			this.type = type;
			this.HiddenMsisdn = hiddenMsisdn;
		}

		public Subscription(String msisdn, String nickName, int type, boolean hiddenMsisdn, String msg) {
			this.msisdn = msisdn;
			this.nickName = nickName;
			this.type = type;
			this.HiddenMsisdn = hiddenMsisdn;
			this.msg = msg;
		}

		public Subscription(String msisdn, String nickName, int type, boolean hiddenMsisdn, String msg, String groupChatMod) {
			this.msisdn = msisdn;
			this.nickName = nickName;
			this.type = type;
			this.HiddenMsisdn = hiddenMsisdn;
			this.msg = msg;
			this.groupChatMod = groupChatMod;
		}

		/**
		 * Writes the same first four fields as getRecords, but always includes msg whatever the
		 * version. It adds groupChatMod only when that is non-null, so a record has five or six
		 * fields.
		 */
		protected void build(StringBuilder rec) {
			rec.append(msisdn == null ? "" : msisdn).append('\001');
			rec.append(nickName == null ? "" : nickName).append('\001');
			rec.append(type).append('\001');
			rec.append(HiddenMsisdn ? 1 : 0).append('\001');
			rec.append(msg == null ? "" : msg);
			if (groupChatMod != null) {
				rec.append('\001').append(groupChatMod == null ? "" : groupChatMod);
			}
			rec.append('\000');
		}

		@Override
		public String toString() {
			return "Subscription {msisdn=["+msisdn+"] nickname=["+nickName+"] Type=["+type+"] HiddenMsisdn=["+HiddenMsisdn+"] Msg=["+msg+"] GroupChatMod=["+groupChatMod+"]}";
		}


		public String getMsisdn() {
			return msisdn;
		}
		public void setMsisdn(String msisdn) {
			this.msisdn = msisdn;
		}
		public String getNickName() {
			return nickName;
		}
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public boolean isHiddenMsisdn() {
			return HiddenMsisdn;
		}
		public void setHiddenMsisdn(boolean hiddenMsisdn) {
			HiddenMsisdn = hiddenMsisdn;
		}
		public String getMsg() {
			return msg;
		}
		public void setMsg(String msg) {
			this.msg = msg;
		}
		public String getGroupChatMod() {
			return groupChatMod;
		}
		public void setGroupChatMod(String groupChatMod) {
			this.groupChatMod = groupChatMod;
		}
	}
}

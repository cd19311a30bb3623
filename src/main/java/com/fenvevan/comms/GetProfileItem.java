/*
 * Builds a duplicate-free list of profile attribute names to request for one address and contact
 * type. Every add method goes through addAttribute, so overlapping sets can be combined.
 * addAllAttributes asks the transport whether the address is the current user before it includes
 * private attributes.
 */
package com.fenvevan.comms;

import com.fenvevan.datamodel.UserContract;

import java.util.ArrayList;
import java.util.Iterator;

public class GetProfileItem {
	
	private String address;
	private ArrayList<String> attributes = new ArrayList<String>();
	private int contactType;
	private Transport transport;
	
	public GetProfileItem(Transport transport, String address, int contactType){
		this.transport = transport;
		this.address = address;
		this.contactType = contactType;
	}
	
	public String getAddress(){
		return address;
	}
	public int getContactType(){
		return contactType;
	}
	/**
	 * Returns the live list, so anything added through it skips the duplicate check.
	 */
	public ArrayList<String> getAttributes(){
		return attributes;
	}
	/**
	 * A linear contains check keeps each name once, in first-added order, so calling
	 * addIncrementalAttributes and then addServiceAttributes adds fullname, avatarid and
	 * coverimageid only once.
	 */
	public void addAttribute(String attr){
		if (!attributes.contains(attr)){
			attributes.add(attr);
		}
	}
	
	public void addIncrementalAttributes(){
		addAttribute("isreachable");
		addAttribute("fullname");
		addAttribute("avatarid");
		addAttribute("coverimageid");
		addAttribute("lastseen");
		addAttribute("lastmodified");
		addAttribute("voipdid");
		addAttribute("voip");
	}
	
	public void addServiceAttributes(){
		addAttribute("fullname");
		addAttribute("avatarid");
		addAttribute("coverimageid");
		addAttribute("statusmsg");
	}
	
	public void addAllAttributes() {
		// standard profile items
		Iterator<String> iter;
		iter = UserContract.Profiles.GLOBAL_ATTR_TO_COL.keySet().iterator();
		while (iter.hasNext()) {
			String profileItem = iter.next();
			addAttribute(profileItem);
		}
		
		// private profile items
		if (transport.isMe(address)) {
			iter = UserContract.Profiles.PRIVATE_ATTR_TO_COL.keySet().iterator();
			while (iter.hasNext()) {
				String profileItem = iter.next();
				addAttribute(profileItem);
			}
		}	
	}
	
	public boolean isEmpty(){
		return attributes.isEmpty();
	}
}

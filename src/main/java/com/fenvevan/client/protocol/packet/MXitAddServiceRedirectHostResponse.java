/*
 * Response to command 14 whose only record is a contact address. One constructor builds an error
 * reply with version 0 and no message; the other builds a success reply carrying the address.
 */
package com.fenvevan.client.protocol.packet;

/********************************************************************
 * MXit response class for adding a redirect.
 * 
 */
public class MXitAddServiceRedirectHostResponse extends MXitResponse {
  private String contactAddress;

  public MXitAddServiceRedirectHostResponse(int seqNo, int err) {
    super(0, seqNo, 14, err, null);
  }

  public MXitAddServiceRedirectHostResponse(int version, int seqNo, String contactAddress) {
    super(version, seqNo, 14);
    
    this.contactAddress = contactAddress;
  }
  
  protected void getRecords(StringBuilder rec) {
    // A null address is written as the text "null", since StringBuilder appends it that way.
    rec.append(contactAddress);
  }
  
  public String getContactAddress() {
    return contactAddress;
  }
  
  public void setContactAddress(String contactAddress) {
    this.contactAddress = contactAddress;
  }
  
  public String toString() {    
    // Adds the closing brace here, after the superclass text and the address.
    String s = super.toString() + " contactAddress=[" + getContactAddress() + "]}";
    return "MXitAddServiceRedirectHostResponse {" + s;
  }

}

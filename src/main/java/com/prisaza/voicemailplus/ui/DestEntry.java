/*
 * Holds one destination's settings as public String fields, with no parsing or checks of its own.
 * Every field starts as null until a caller assigns it, so readers must handle null. Each value,
 * whatever it holds, is kept as text.
 */
package com.prisaza.voicemailplus.ui;

/** 
 * Destination record class
 * 
 */
public final class DestEntry {
	public DestEntry() {
	}
	public String delivertype;
	public String destName;
	public String destNum;
	public String autoaction;
	public String altTZ;
	public String pin;
	public String schedule;
	public String qwaitoutcall;
	public String destwaittime;
	public String destwaittimeinbound;
	public String dest_type;
	public String dest_device;
	public String dest_delay;
	public String dest_accept_time;
	public String postdialdtmf;
	public String qmaxtime;
	public String amd;
	public String sms_enabled;
	public String sms_cti;
	public String os_id;
	public String conn_prot;
	public String bs_carrierid;
	public String destTZ;
	public String context_type;
	public String push_type;
	public String destination;
	public String status;
	public String mobile_email;
	public String mobile_email_address;
	public String series_seq;
	public String mwialways;
}

package com.prisaza.voicemailplus;

/**
 * Plain holder for one account's fields; no validation is applied.
 */
public final class AccountEntry {
  public int id, accounttype;
  public String accountname, accountnumber, accountphonenumeber, cos, cosname, SessionID, password;
  public String acttype = "", parmlist =  "";
  public long SessionExpire, SessionTime;
  public boolean cid;
  }

/*
 * Holds per-context settings: whether member-name matching ignores case and which charset name to
 * use.
 */
package com.weldevex.javamw;

import java.nio.charset.Charset;

public class Options
{
	private boolean ignoreCase=false;
	private String encoding="UTF-8";

	public void setIgnoreCase(boolean b){
		ignoreCase=b;
	}

	public boolean getIgnoreCase(){
		return ignoreCase;
	}

	public String getEncoding() { return encoding; }
	/**
	 * Charset.forName throws for unknown or illegal names, so a bad name leaves encoding
	 * unchanged.
	 */
	public void setEncoding(String enc) throws Exception { 
		Diagnostics.log("Setting encoding to "+enc);
		try {
			if(Charset.forName(enc)!=null) encoding=enc; 
		} catch (Exception ex){
			throw ex;
		}
	}

	public static int counter=0;
}

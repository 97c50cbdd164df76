/*
 * Holds two string lists named USA and INDIA, each null until set; getters return the stored list
 * itself.
 */
package com.welretec.android.model;

import java.util.List;

public class StateJson
{
	
	private List<String> USA;
	private List<String> INDIA;
	
	
	public List<String> getUSA()
	{
		return USA;
	}
	public void setUSA(List<String> uSA) {
		USA = uSA;
	}
	public List<String> getINDIA()
	{
		return INDIA;
	}
	public void setINDIA(List<String> iNDIA)
	{
		INDIA = iNDIA;
	}
	
	
}

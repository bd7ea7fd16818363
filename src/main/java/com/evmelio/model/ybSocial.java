/*
 * Plain data holder with five public string fields and no behaviour.
 */
package com.evmelio.model;

public class ybSocial {
	
    public String Title;
    public String Link;
    public String Image;
    public String Sender;
    public String Updated;
    
}

/*
 * Completion callbacks that parsers invoke, naming the finished request by a type string.
 */
package com.evmelio.model;

public interface ybResponse {

	public void ybDidFinishWithSuccess(String type);
	public void ybDidFinishWithError(String type);
	
}

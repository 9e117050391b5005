/*
 * Checked exception signalling that the named XVM could not be reached.
 */
package com.prilavia.controller;

public final class XVMUnreachableException extends Exception{
	private static final long serialVersionUID = 1L;
	XVMUnreachableException(String xvmName){
		super("the '"+xvmName+"' XVM is unreachable.");
	}
}

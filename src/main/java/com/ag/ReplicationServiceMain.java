/*
 * Entry point: prints a start message, then runs getPropValues, which exits on normal completion.
 */
package com.ag;

public class ReplicationServiceMain {

	public static void main(String[] args) throws InterruptedException {
		
		System.out.println("Process Started...");
		
		PostRequestCall requestCall=new PostRequestCall();
		requestCall.getPropValues();

	}

}

/*
 * Loads a properties file naming a target URL, an HTTP method, pacing values and input and output
 * paths. It then sends each pipe-separated item of an input text file as the body of its own HTTP
 * request, and appends each response body to a timestamped success or failure file. Control runs
 * from getPropValues to splitInputData, which calls sendRequest for each item, and sendRequest
 * passes the open connection to writeOutput. No fields hold state: every value is passed down as a
 * parameter, and errors are printed before moving on.
 */
package com.ag;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/*
 * Java Program to send web service calls, 
 * execute API and get the response and save in file.  
 * 
 */
public class PostRequestCall {

	/**
	 * The configuration is read from the file named by the system property config.file, else
	 * from this fixed path.
	 */
	private static final String CONFIG_FILE_PATH = "W:\\ProjectDev\\ServiceHub\\user\\temp\\config\\config.properties";

	/**
	 * Integer.parseInt reads time.wait and max.limit, so a missing or non-numeric value throws
	 * NumberFormatException, which is not caught here and ends the method before any request is
	 * sent.
	 */
	public void getPropValues() throws InterruptedException {

		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(System.getProperty("config.file", CONFIG_FILE_PATH));

			String url = null, inputPath = null, requestType = null, outputPath = null;
			int waitTime, maxLimit;
			
			Properties prop = new Properties();
			prop.load(inputStream);
			inputStream.close();

			url = prop.getProperty("prd.url");
			System.out.println("Your URL: " + url);
			
			requestType = prop.getProperty("request.type");
			System.out.println("Your Request Type: " + requestType);
			
			waitTime = Integer.parseInt(prop.getProperty("time.wait"));
			System.out.println("Your Waiting Time: " + waitTime);
			
			maxLimit = Integer.parseInt(prop.getProperty("max.limit"));
			System.out.println("Your Maximum Thread Limit: " + maxLimit);
			
			String input_file_path = prop.getProperty("input.filepath");
			String input_file_name = prop.getProperty("input.filename");
			// This is plain concatenation, so input.filepath must end with a separator: "data/"
			// plus "in.txt" gives "data/in.txt".
			inputPath = input_file_path + input_file_name;
			System.out.println("Your Input File Path: " + inputPath);
			
			outputPath = prop.getProperty("output.filepath");
			System.out.println("Your Output File Path: " + outputPath);
			
			// calling method
			splitInputData(url, requestType, inputPath, outputPath, waitTime, maxLimit);
			
			// Reached only when splitInputData returns normally. An IOException while loading
			// skips the exit, and the method just returns.
			System.exit(0);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}



	/**
	 * The counter i restarts at 1 on each line, so pacing counts items per line, not across the
	 * file.
	 */
	public void splitInputData(String url, String requestType, String inputPath, String outputPath, int waitTime, int maxLimit) throws InterruptedException {

		String strCurrentLine;
		String[] eachRecords = null;

		BufferedReader bufferedReader = null;
		try {

			bufferedReader = new BufferedReader(new FileReader(inputPath));

			while ( (strCurrentLine = bufferedReader.readLine()) != null ) {

				// The split is on '|', dropping the whitespace around it: "a | b|c" gives "a", "b"
				// and "c". An empty line gives one empty item, which is still sent as an empty
				// body.
				eachRecords = strCurrentLine.split("\\s*\\|\\s*");     

				int i=1;
				for(String item:eachRecords) {

					System.out.println(i+". "+item);					
					
					// The start time is taken before the pacing sleep, so every maxLimit-th item's
					// elapsed time includes waitTime ms. A max.limit of zero makes the modulo
					// throw ArithmeticException, which leaves this method.
					long startTime = System.currentTimeMillis();
					System.out.println(i+". "+item + " " + "Start time in milliseconds : "+ startTime);
					
					// Sleeps before every maxLimit-th item; with maxLimit 10, that is before items
					// 10, 20, 30 ...
					if(i%maxLimit == 0)
						Thread.sleep(waitTime);

					//call the Method for Connection
					sendRequest(item,url,requestType,outputPath);
					
					long endTime = System.currentTimeMillis();
					System.out.println(i+". "+item + " " + "End time in milliseconds : "+ endTime);
					
					long timeElapsed = endTime - startTime;
					System.out.println(i+". "+item + " " + "Execution time in milliseconds : " + timeElapsed);
					
					System.out.println(i+". "+item + " " + "request has been sent");

					i++;
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * A fresh connection is opened for each item, and the item's bytes in the platform default
	 * charset form the body. A non-200 status is only reported; the response still goes to
	 * writeOutput, which chooses by status class.
	 */
	public void sendRequest(String item, String url, String requestType, String outputPath) {

		System.out.println("sendPostRequest() started here....");

		try {
			String USER_AGENT = "Mozilla/5.0";

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod(requestType);
			con.setRequestProperty("User-Agent", USER_AGENT);

			// send the item as the request body
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			os.write(item.getBytes());
			os.flush();
			os.close();

			int responseCode = con.getResponseCode();
			System.out.println("POST Response Code :: " + responseCode);

			if (responseCode != HttpURLConnection.HTTP_OK) {
				System.out.println("POST request is not working");
			}
			writeOutput(responseCode, outputPath, con);
			System.out.println("sendPostRequest() ended here....");
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name is outputPath plus "success_" or "failure_", a ddMMyyyy_HHmmss timestamp and
	 * ".txt". The name has one-second resolution and the file opens in append mode, so responses
	 * finishing within the same second share one file.
	 */
	public void writeOutput(int responseCode, String outputPath, HttpURLConnection con) {

		System.out.println("writeOutput() started here....");

		BufferedReader bufferedReader = null;
		FileOutputStream outputStream = null;
		StringBuffer response = null;

		String fileext = ".txt";
		SimpleDateFormat dateformat = new SimpleDateFormat("ddMMyyyy_HHmmss");
		String timestmp = dateformat.format(new Date());

		// Integer division picks the status class: 200 and 204 give 2 and read the normal body,
		// while 301 or 404 give 3 or 4 and read the error stream.
		if(responseCode/100 == 2) {
			try {
				String filename = "success";
				bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				outputStream = new FileOutputStream(outputPath + filename + "_" + timestmp + fileext, true);
				response = new StringBuffer();
				String inputLine;
				// readLine drops line terminators, so each line is written with a break of its own.
				while ((inputLine = bufferedReader.readLine()) != null) {
					response.append(inputLine);		
					byte[] b = (inputLine + System.lineSeparator()).getBytes();
					outputStream.write(b);
					outputStream.flush();
				}
				System.out.println("success-response written successfully.");

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e) {			
				e.printStackTrace();

			} finally {
				try {
					if (outputStream != null) outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				try {
					if (bufferedReader != null) bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		else {

			try {
				String filename = "failure";
				// getErrorStream can return null when the server sent no error body.
				// InputStreamReader then throws NullPointerException before the file is opened,
				// and the general catch prints it.
				bufferedReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				outputStream = new FileOutputStream(outputPath + filename + "_" + timestmp + fileext, true);
				response = new StringBuffer();
				String inputLine;
				while ((inputLine = bufferedReader.readLine()) != null) {
					response.append(inputLine);		
					byte[] b = (inputLine + System.lineSeparator()).getBytes();
					outputStream.write(b);
					outputStream.flush();
				}
				System.out.println("failure-response written successfully.");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e) {			
				e.printStackTrace();

			} finally {
				try {
					if (outputStream != null) outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				try {
					if (bufferedReader != null) bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}

/*
 * Holds one archived send record. The constructor copies date, time, recipients, message, error
 * details and attachment as given, and normalizes the three flag strings so that each becomes
 * either Archive.TRUE or Archive.FALSE. There are no setters. The getters return the stored
 * values, and toString joins them into one comma-separated key=value line.
 */
package com.lorsatec.grouptext.db;

public class ArchiveEntry 
{
	private String date;
	/**
	 * No constructor or method assigns this, so getMessageSegments returns 0 for every entry.
	 */
	private int messageSegments = 0;
	private String time;
	private String errorReason;
	private int errors;
	private String message;
	private String sentGoogleWay;
	private String recipients;
	private int numberOfRecipients;
	private String wasTest;
	private String wasMMS;
	private String attachment;
	
	/**
	 * Only the three flags are checked; every other string, including null, is stored as passed.
	 */
	public ArchiveEntry (String date, String time, String recipients, int numberOfRecipients, String message,
			int errors, String errorReason, String sentGoogleWay,
			String wasTest, String wasMMS, String attachment
	)
	{
		this.date = date;
		this.time = time;
		this.errorReason = errorReason;
		this.errors = errors;
		this.message = message;
		this.sentGoogleWay = sentGoogleWay;
		this.recipients = recipients;
		this.numberOfRecipients = numberOfRecipients;
		
		// flags must be either TRUE or FALSE; anything else falls back to FALSE
		if (sentGoogleWay == null)
		{
			this.sentGoogleWay = Archive.FALSE;
		}
		else if (sentGoogleWay.equals(Archive.TRUE) || sentGoogleWay.equals(Archive.FALSE))
		{
			this.sentGoogleWay = sentGoogleWay;
		}
		else
		{
			//just in case something has changed
			this.sentGoogleWay = Archive.FALSE;
		}
		if (wasTest == null)
		{
			this.wasTest = Archive.FALSE;
		}
		else if (wasTest.equals(Archive.TRUE) || wasTest.equals(Archive.FALSE))
		{
			this.wasTest = wasTest;
		}
		else
		{
			//just in case something has changed
			this.wasTest = Archive.FALSE;
		}
		if (wasMMS == null)
		{
			this.wasMMS = Archive.FALSE;//if it was null then it was an SMS
		}
		else if ((wasMMS.equals(Archive.TRUE)) || (wasMMS.equals(Archive.FALSE)))
		{
			this.wasMMS = wasMMS;
		}
		else
		{
			//just in case something has changed
			this.wasMMS = Archive.FALSE;
		}
		this.attachment = attachment;
	}
	
	public String getAttachment() 
	{
		return attachment;
	}

	public String wasMMS()
	{
		return wasMMS;
	}

	public String wasTest() 
	{
		return wasTest;
	}

	public String getDate() 
	{
		return date;
	}

	public int getMessageSegments() 
	{
		return messageSegments;
	}
	
	public String getTime() 
	{
		return time;
	}
	
	public String getRecipients() 
	{
		return recipients;
	}	

	public int getNumberOfRecipients()
	{
		return numberOfRecipients;
	}
	
	public String getMessage() 
	{
		return message;
	}
	
	public int getErrors() 
	{
		return errors;
	}	
		
	public String getErrorReason() 
	{
		return errorReason;
	}

	/**
	 * Returns Archive.TRUE or Archive.FALSE and never null, because of the constructor's
	 * normalization.
	 */
	public String wasSentGoogleWay()
	{
		return sentGoogleWay;
	}

	@Override
	public String toString() 
	{
		// Fields appear in a fixed order as key=value pairs joined by commas; a null field prints
		// as null.
		StringBuffer string = new StringBuffer();
		string.append(
				"date=" + date + 
				"," + 
				"time=" + time + 
				"," + 
				"recipients=" + recipients + 
				"," + 
				"numberOfRecipients=" + numberOfRecipients + 
				"," + 
				"message=" + message + 
				"," +
				"errors=" + errors +
				"," +
				"errorReason=" + errorReason + 
				"," +
				"sentGoogleWay=" + sentGoogleWay + 
				"," + 
				"wasTest=" + wasTest +
				"," + 
				"wasMMS=" + wasMMS +
				"," + 
				"attachment=" + attachment
				);
		return string.toString();
	}

}

/*
 * Holds one delivery report row: timestamp, phone number, name, and a wasOK flag that the
 * constructor normalizes to Delivery.TRUE or Delivery.FALSE.
 */
package com.lorsatec.grouptext.db;

public class DeliveryEntry 
{
	private String timeStamp;
	private String number;
	private String name;
	private String wasOK;
	
	public DeliveryEntry (
			String timeStamp,
			String number,
			String name,
			String wasOK
			)
	{
		this.timeStamp = timeStamp;
		this.name = name;
		this.number = number;
		
		// Only an exact match on Delivery.TRUE is kept; null, FALSE or any other text, such as
		// lower-case "y", becomes FALSE.
		if (wasOK == null)
		{
			//null is treated the same as false
			this.wasOK = Delivery.FALSE;
		}
		else if (wasOK.equals(Delivery.TRUE))
		{
			this.wasOK = Delivery.TRUE;
		}
		else
		{
			//just in case something has changed
			this.wasOK = Delivery.FALSE;
		}

	}
	
	public String wasOK() 
	{
		return wasOK;
	}

	public String getTimeStamp() 
	{
		return timeStamp;
	}

	public String getNumber() 
	{
		return number;
	}
	

	public String getName() 
	{
		return name;
	}

	@Override
	public String toString() 
	{
		StringBuffer string = new StringBuffer();
		string.append(
				"timeStamp=" + timeStamp + 
				"," + 
				"number=" + number + 
				"," + 
				"name=" + name + 
				"," + 
				"wasOK=" + wasOK
				);
		return string.toString();
	}

}

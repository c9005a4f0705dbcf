/*
 * Holds one parcel as public strings (orginal, destination, status, number) plus its tracking
 * events, each a time and a description.
 */
package com.lanvaria.utrack.entity;

import java.util.List;

/*
 * 物流包裹的类
 */
public class HistoryBean {

	public String orginal;
	public String destination;
	public String trackingstatus;
	public String number;
	public List<Event> trackingEvent;
	
	public class Event{
		public String time;
		public String description;
	}
}

/*
 * Holds a phone number and a type; equality, hashing and emptiness all go by the number alone.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

public class Phone {

	private String number;
	private String type;
	
	public boolean isEmpty(){
		return StringUtils.isEmpty(number);
	}
	
	public boolean isEmpty(Phone phone) {
		return phone == null || StringUtils.isEmpty(phone.number);
	}
	
	public void toHtml(StringBuilder result) {
		result.append(number);	
	}
	
	@Override
    public boolean equals(Object that)
    {
        // Returns false when the other phone is null or has no number; otherwise the numbers must
        // match exactly, so two phones with the same number but different types are equal.
        return that instanceof Phone && !isEmpty((Phone)that)
        		? ((Phone)that).number.equals(number)
        		: false;
    }
	
	@Override
    public int hashCode()
    {
        return !isEmpty(this) ? number.hashCode() : 0;
    }
	
	///////////////////////// getters / setters

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}

/*
 * Holds one player in a game: a Person built from JSON by a shared static factory, that person's
 * JSON form, a score and the outcome of the last answer. The factory must be set through
 * setPersonFactory before any JSON constructor runs, because each of them chains to the
 * three-argument one that calls it. Two infos are equal when the persons' name and first name
 * match, whatever their scores or answer states.
 */
package com.teltano.person.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfo
{
	// <Static> Factory to create concrete person INSTANCES
	static PersonFactory		personFactory;
	public static void 			setPersonFactory(PersonFactory personFactory)
	{
		PersonInfo.personFactory = personFactory;
	}
	
	/**
	 * Last-answer states. A new info starts at STATE_NO_ANSWER unless the three-argument
	 * constructor is given another state.
	 */
	public static int STATE_NO_ANSWER = 0;
	public static int STATE_SUCCESSFUL_ANSWER = 1;
	public static int STATE_FAILURE_ANSWER = 2;
	
	// Instance variables
	public Person 			person;
	/**
	 * Stays null when person.toJSON throws, because the constructor catches that exception and
	 * ignores it.
	 */
	private JSONObject 	jsonPlayer;
	private int 				score;
	private int 				lastAnswerSuccessState;
	
	/**
	 * Leaves person and jsonPlayer null, score at 0 and the state at STATE_NO_ANSWER (0).
	 */
	public PersonInfo()
	{
	}
	
	public PersonInfo(JSONObject jsonObject , int score , int state) throws JSONException
	{	
		this.person = personFactory.createPerson(jsonObject);
		this.score = score;
		this.lastAnswerSuccessState = state;
		try
		{
			jsonPlayer = person.toJSON();
		}
		catch(JSONException e){}		
	}
	
	public PersonInfo(JSONObject jsonObject , int score) throws JSONException
	{	
		this(jsonObject , score , STATE_NO_ANSWER);
	}
	
	public PersonInfo(JSONObject jsonObject) throws JSONException
	{	
		this(jsonObject , 0);
	}
	
	public Person getPerson()
	{
		return this.person;
	}
	
	public JSONObject getJsonPlayer()
	{
		return jsonPlayer;
	}

	public int getScore()
	{
		return score;
	}
	
	public void resetScore()
	{
		score = 0;
	}

	public void incrementScore()
	{
		score++;
	}
	
	public void decrementScore()
	{
		// The score stops at zero: from 3 it becomes 2, and from 0 it stays 0.
		if(score > 0)
			score--;
	}
	
	public int getLastAnswerState()
	{
		return lastAnswerSuccessState;
	}
	
	public void setLastAnswerSuccessful()
	{
		lastAnswerSuccessState = STATE_SUCCESSFUL_ANSWER;
	}
	
	public boolean isLastAnswerSuccessful()
	{
		return lastAnswerSuccessState == STATE_SUCCESSFUL_ANSWER;
	}
	
	public void setLastAnswerFailure()
	{
		lastAnswerSuccessState = STATE_FAILURE_ANSWER;
	}
	
	public boolean isLastAnswerFailure()
	{
		return lastAnswerSuccessState == STATE_FAILURE_ANSWER;
	}
	
	public void resetLastAnswerState()
	{
		lastAnswerSuccessState = STATE_NO_ANSWER;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean equal = true;
		if(other == null)
		{
			equal = false;
		}
		else if(other == this)
		{
			equal = true;
		}
		else if (!(other instanceof PersonInfo))
		{
			equal = false;
		}
		else
		{
			PersonInfo otherInfo = (PersonInfo) other;
			equal = (getPerson().getName().equals(otherInfo.getPerson().getName()) 
					  && getPerson().getFirstName().equals(otherInfo.getPerson().getFirstName()));
		}
		return equal;
	}

	// Built from the same name and first name as equals, so equal players hash alike.
	@Override
	public int hashCode()
	{
		return 31 * getPerson().getName().hashCode() + getPerson().getFirstName().hashCode();
	}
	
	@Override
	public String toString()
	{
		return "Person: " + this.person.getName() + ", , score: " + this.score;
	}
}

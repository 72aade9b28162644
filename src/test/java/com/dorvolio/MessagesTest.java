/*
 * Checks that the messages Move, ChooseColor, EndGame, GiveUp and MakeMove survive Java object
 * serialization. roundTrip writes a message through an ObjectOutputStream into bytes and reads it
 * back with an ObjectInputStream, and the test compares the restored fields.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MessagesTest {
	private static Object roundTrip(Object message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(message);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void messagesSurviveSerializationWithTheirFields() throws Exception {
		Move move = (Move) roundTrip(new Move("e2", "e4", 'q'));
		assertEquals("e2", move.from);
		assertEquals("e4", move.to);
		assertEquals('q', move.promotion);
		assertEquals("red", ((ChooseColor) roundTrip(new ChooseColor("red"))).color);
		assertEquals("mate", ((EndGame) roundTrip(new EndGame("mate"))).cause);
		// GiveUp and MakeMove are checked only for their type after the round trip.
		assertTrue(roundTrip(new GiveUp()) instanceof GiveUp);
		assertTrue(roundTrip(new MakeMove()) instanceof MakeMove);
	}
}

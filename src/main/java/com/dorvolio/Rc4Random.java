/*
 * Generates an RC4 keystream: the key constructor scrambles a 256-entry permutation, and each
 * nextByte call advances two indices, swaps entries and returns one byte.
 */
package com.dorvolio;

public class Rc4Random
{	
	public  int[] state;
	public  int keyIndex;
	public int sum;

	public Rc4Random()
	{
		
	}
	
	public void swap(int i,int j)
	{
		int temp=state[i];
		state[i]=state[j];
		state[j]=temp;
	}

	public  int nextByte()
	{
		keyIndex=keyIndex+1&0xFF;
		sum=sum+state[keyIndex]&0xFF;
		swap(keyIndex,sum);
		int index=(state[keyIndex]+state[sum]) & 0xFF;
		return state[index];
	}

	public int nextInt()
	{
		// Little-endian packing: the first byte drawn becomes the lowest eight bits.
		return (nextByte())+(nextByte()<<8)+(nextByte()<<16)+(nextByte()<<24);	
	}

	/**Constructor*/
	public Rc4Random(final byte key[])
	{
		state=new int[256];
		keyIndex=0;
		sum=0;
		for(int i=0;i<256;i++)
		{
			state[i]=i;
		}
		int j=0;
		for(int i=0;i<256;i++)
		{
			// Key bytes are signed, so the mask keeps j within 0..255.
			j=(j+state[i]+key[i%key.length]) & 0xFF;
			swap(i,j);
		}
	}
	
}

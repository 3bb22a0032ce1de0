/*
 * Holds parallel arrays describing input and output variables, so one index addresses a variable's
 * id, name and type together.
 */
package com.brirodor.cucrt.test;

//---------------------------------------------------------------------------
/**
*	Variable Definitions
*/
class VarDef
{
	int		mInCount		= 0;
	int		mOutCount		= 0;
	int		mTotal			= 0;
	String	mTechId[]		= null;
	String	mGuiName[]		= null;
	int		mDataType[]		= null;

	//-----------------------------------------------------
    public VarDef(int inCount,int outCount)
	{
		mInCount	= inCount;
		mOutCount	= outCount;
		// With 3 inputs and 2 outputs, each array gets length 5; a negative total makes the
		// allocations below throw.
		mTotal		= mInCount+mOutCount;

		mTechId		= new String[mTotal];
		mGuiName	= new String[mTotal];
		mDataType	= new int[mTotal];
	}
}

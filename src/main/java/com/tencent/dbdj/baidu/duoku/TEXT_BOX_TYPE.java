/*
 * Shared int codes 0, 1 and 2 that name the number, all and password text box kinds.
 */
package com.tencent.dbdj.baidu.duoku;

interface TEXT_BOX_TYPE
{
	int TEXT_BOX_NUMBER 	= 0;
	int TEXT_BOX_ALL	 	= 1;
	int TEXT_BOX_PASSWORD 	= 2;
}

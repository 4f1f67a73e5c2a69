/*
 * Pairs an event name with its parameters; the Int constructors look the name up as a string
 * resource.
 */
package com.alvovan.lib.managers

import com.alvovan.lib.application.AlvoVanApplication

open class Event(val name: String, val params: HashMap<String, Any>)
{
    constructor(eventId:Int)  : this(eventId, HashMap())

    constructor(eventId: Int, params:HashMap<String,Any>) : this(AlvoVanApplication.getStr(eventId),params)

}

/*
 * Lists the analytics properties as small subclasses, each binding one fixed string resource id to
 * a value, so callers supply only the value. SuperProperty and UserProperty add nothing beyond
 * Property; they split the subclasses into two families that consumers can tell apart by type.
 */
package com.alvovan.lib.managers

import com.alvovan.lib.R

class Properties {
    open class SuperProperty: Property {
        constructor(keyId: Int, value: Any?) : super(keyId, value)
    }

    open class UserProperty: Property {
        constructor(keyId: Int, value: Any?) : super(keyId, value)
    }

    /**
     * SessionsCount is also set when the analytics class is constructed, from the stored
     * sessions_count preference.
     */
    class SEmail(email: String) : SuperProperty(R.string.super_email, email)
    class DeviceID(deviceId: String) : SuperProperty(R.string.super_device_id, deviceId)
    class SUsername(username: String) : SuperProperty(R.string.super_username, username)
    class UserID(userId: String) : SuperProperty(R.string.super_user_id, userId)
    class SessionsCount(count: Int) : SuperProperty(R.string.super_sessions_count, count)

    /**
     * The S and U prefixes keep SEmail and UEmail, and SUsername and UUsername, as distinct types,
     * although each pair carries the same kind of value.
     */
    class UEmail(email: String) : UserProperty(R.string.user_email, email)
    class FirstName(firstName: String) : UserProperty(R.string.user_first_name, firstName)
    class UUsername(username: String) : UserProperty(R.string.user_username, username)
    class YearOfBirth(yearOfBirth: Int) : UserProperty(R.string.user_year_of_birth, yearOfBirth)
    class ChildAge(childAge: Int) : UserProperty(R.string.user_child_age, childAge)
    class UserType(userType: String) : UserProperty(R.string.user_usertype, userType)
    class UserTypeId(userTypeId: Int) : UserProperty(R.string.user_usertype_id, userTypeId)
    class LastName(lastName: String) : UserProperty(R.string.user_last_name, lastName)
    class MarketingSubscribed(status: Boolean) : UserProperty(R.string.user_marketing_subscribed, status)
    class NotificationsEnabled(status: Boolean) : UserProperty(R.string.user_notifications_enabled, status)
}

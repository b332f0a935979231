/*
 * Checks the mappers that turn parsed API models into domain models, and back where they exist, by
 * parsing inline JSON with a plain Gson into the API classes and asserting on what the mapper
 * returns. The menu test also round-trips the domain list through the database entities. The
 * second test covers the fallbacks for unknown or missing users, groups and statuses.
 */
package com.vallelix.model.domain

import com.google.gson.Gson
import com.vallelix.model.Group
import com.vallelix.model.MenuResponse
import com.vallelix.model.Message
import com.vallelix.model.User
import com.vallelix.testing.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URI

/** The branching rules of the API-to-domain mappers (ModelMappersKt, ModelToApiMappersKt). */
@RunWith(AppTestRunner::class)
class ModelMappersPlatformTest {
    private val gson = Gson()

    @Test
    fun menuItemsAreMappedDroppedAndKeptThroughTheDatabase() {
        // Seven entries go in and five come out: the app without an EID and the unknown type
        // "widget" are both dropped.
        val menu = gson.fromJson("""{"collection":[
            {"type":"feature","context":{"uri":"navigate://vallelix.com/people#top","title":"People","icon":{"name":"people"}}},
            {"type":"app","context":{"uri":"navigate://vallelix.com/apps/x","title":"No eid","icon":{}}},
            {"type":"app","context":{"EID":"app-x","uri":"navigate://vallelix.com/apps/app-x","title":"Expenses","icon":{"unicode":"f155"}}},
            {"type":"widget","context":{"uri":"x","title":"Unknown","icon":{}}},
            {"type":"link","context":{"uri":"intranet.acme.example","title":"Intra net","icon":{}}},
            {"type":"link","context":{"uri":"https://status.example","title":"Status","icon":{},"newTab":true}},
            {"type":"page","context":{"uri":"https://pages.example/p","title":"Page","icon":{}}}]}""", MenuResponse::class.java)
        val items = menu.toDomainModelList()
        assertEquals(listOf("People", "Expenses", "Intra net", "Status", "Page"), items.map { it.title })
        // The "#top" part of the feature URI is kept as the URI fragment, separate from the path.
        assertEquals(URI("navigate", "vallelix.com", "/people", "top"), (items[0] as MenuItemModel.Feature).uri)
        assertEquals("app-x", (items[1] as MenuItemModel.App).eid)
        assertEquals(URI("navigate://vallelix.com/links/?redirect=https%3A%2F%2Fintranet.acme.example&title=Intra+net"),
            (items[2] as MenuItemModel.InternalLink).uri)
        // A link with a scheme and newTab set maps to an external link that keeps the URI
        // unchanged.
        assertEquals(URI("https://status.example"), (items[3] as MenuItemModel.ExternalLink).uri)
        assertEquals(MenuItemModel.Page::class, items[4]::class)
        // Mapping to database entities and back must give an equal list, so neither direction may
        // lose a field that equals compares.
        assertEquals(items, items.toDatabaseModelList().toDomainModelList())
    }

    @Test
    fun usersGroupsAndStatusesFollowTheirFallbacks() {
        fun user(json: String) = gson.fromJson(json, User::class.java).toModel()
        // A known userState wins even though deleted is true, and a user with no fullName gets an
        // empty full name.
        user("""{"EID":"u1","userState":"pending","deleted":true,"trackingBehaviour":"declined"}""").let {
            assertEquals(UserModel.UserState.PENDING, it.userState)
            assertEquals(UserModel.TrackingConsent.DECLINED, it.trackingConsent)
            assertEquals("", it.name.fullName)
        }
        // An unknown state falls back to DELETED because of the deleted flag, and a missing
        // trackingBehaviour gives NOT_APPLICABLE.
        user("""{"EID":"u2","userState":"vanished","deleted":true}""").let {
            assertEquals(UserModel.UserState.DELETED, it.userState)
            assertEquals(UserModel.TrackingConsent.NOT_APPLICABLE, it.trackingConsent)
        }
        assertEquals(UserModel.UserState.ACTIVE, user("""{"EID":"u3"}""").userState)

        // The parent group is mapped too; the unknown "guild" type maps to UNKNOWN.
        val group = gson.fromJson("""{"EID":"g1","groupType":"guild","parent":{"EID":"g0","groupType":"business_unit"}}""", Group::class.java).toModel()
        assertEquals(GroupType.UNKNOWN, group.groupType)
        assertEquals("g0", group.parent!!.eid)
        assertEquals(GroupType.values().first { it.type == "business_unit" }, group.parent!!.groupType)

        assertEquals(HasEventModel.EventResponse.NO_RESPONSE, fromLegacy(null))
        // Each legacy RSVP status must survive the trip to the event response and back.
        for (status in Message.RsvpStatus.values()) assertEquals(status, fromLegacy(status).toMessageRsvpStatus())
        assertEquals(Message.Status.SCHEDULED, HasStatusModel.Status.SCHEDULED.toMessageStatus())
        // UNKNOWN has no message status of its own, so the mapper returns null.
        assertNull(HasStatusModel.Status.UNKNOWN.toMessageStatus())
    }
}

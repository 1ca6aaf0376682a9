/*
 * Builds the intents that carry contact and group requests. Each static factory sets one of the
 * action strings below and packs its arguments under the shared extra keys. Whatever reads these
 * intents must decide from the action how to read each extra.
 */
package com.syvetia.gomel.andy.chat.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

public class ContactHelper {

    private static final String TAG = ContactHelper.class.getSimpleName();

    /**
     * Action names that identify which contact or group operation an intent asks for.
     */
    public static final String ACTION_CREATE_CONTACT = "createContact";

    public static final String ACTION_DELETE_CONTACT = "deleteContact";

    public static final String ACTION_ADD_PUBLIC_GROUP = "createPublicGroup";

    public static final String ACTION_ADD_PRIVATE_GROUP = "createPrivateGroup";

    public static final String ACTION_DELETE_GROUP = "deleteGroup";

    public static final String ACTION_RENAME_GROUP = "renameGroup";

    /**
     * Extra keys shared by all factories. The same key can hold different types depending on the
     * action.
     */
    public static final String EXTRA_CALLBACK_INTENT = "callbackIntent";

    public static final String EXTRA_USER = "user";

    public static final String EXTRA_GROUP_ID = "groupId";

    public static final String EXTRA_GROUP_NAME = "groupName";

    /**
     * Besides the user and group id, this nests a second intent, aimed at callbackActivity with
     * callbackAction, under EXTRA_CALLBACK_INTENT so it travels with the request.
     */
    public static Intent createNewContactIntent(Context context, STUser user,
                                          Long groupId,
                                          Class<? extends Activity> callbackActivity,
                                          String callbackAction) {
        Intent intent = new Intent(context, ContactHelper.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_USER, user);
        intent.setAction(ACTION_CREATE_CONTACT);
        Intent callbackIntent = new Intent(context, callbackActivity);
        callbackIntent.setAction(callbackAction);
        intent.putExtra(EXTRA_CALLBACK_INTENT, callbackIntent);
        return intent;
    }

    /**
     * Here EXTRA_USER holds a plain String rather than the STUser object that
     * createNewContactIntent puts there.
     */
    public static Intent createDeleteContactIntent(Context context, String user, Long groupId) {
        Intent intent = new Intent(context, ContactHelper.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_USER, user);
        intent.setAction(ACTION_DELETE_CONTACT);
        return intent;
    }

    public static Intent createDeleteGroupIntent(Context context, Long groupId) {
        Intent intent = new Intent(context, ContactHelper.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.setAction(ACTION_DELETE_GROUP);
        return intent;
    }

    /**
     * Puts the STGroup object itself under EXTRA_GROUP_ID, where the other factories put a Long
     * id.
     */
    public static Intent createNewGroupIntent(Context context, STGroup group) {
        Intent intent = new Intent(context, ContactHelper.class);
        intent.putExtra(EXTRA_GROUP_ID, group);
        intent.setAction(ACTION_ADD_PUBLIC_GROUP);
        return intent;
    }

    /**
     * A private group is identified only by name, and no group id extra is set.
     */
    public static Intent createNewPrivateGroupIntent(Context context, String name) {
        Intent intent = new Intent(context, ContactHelper.class);
        intent.putExtra(EXTRA_GROUP_NAME, name);
        intent.setAction(ACTION_ADD_PRIVATE_GROUP);
        return intent;
    }

    /**
     * The group id and the new name travel together in one intent.
     */
    public static Intent createRenameGroupIntent(Context context, Long groupId, String name) {
        Intent intent = new Intent(context, ContactHelper.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_GROUP_NAME, name);
        intent.setAction(ACTION_RENAME_GROUP);
        return intent;
    }
}

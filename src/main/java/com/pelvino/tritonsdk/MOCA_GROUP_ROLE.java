package com.pelvino.tritonsdk;

/**
 * Role of a member in a group. The ordinal is what the database and the server's role value hold;
 * a missing role (0) is a participant.
 */
public enum MOCA_GROUP_ROLE {
    MOCA_GROUP_ROLE_PARTICIPANT, MOCA_GROUP_ROLE_MODERATOR, MOCA_GROUP_ROLE_OWNER
}

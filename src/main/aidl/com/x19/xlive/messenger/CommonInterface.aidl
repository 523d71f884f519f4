package com.x19.xlive.messenger;

interface CommonInterface {
    void sendMessage(int contactId, String text);
    void setUserStatusXLive(int status, int statusType, String statusText);
    void setUserStatus(int idService, int status, int statusType, String statusText);
    void addContact(int idService, int groupId, String name, String uin);
    void renameContact(int idService, String uin, String name);
    void removeContact(int idService, String uin);
    void requestAuthoriz(int idService, String uin, String text);
    void getContactInfo(int idService, String uin);
    void addGroup(int idService, String name);
    void renameGroup(int idService, String oldName, String newName);
    void removeGroup(int idService, String name);
    void replyAuthoriz(int idService, String uin, boolean authorized);
    void setVisibilityContact(int idService, String uin, int visibility);
    Map getContact(int id);
    void setUserInfo(int idService, in Map map);
    void disconnect();
    void setPrivateStatusXLive(int status);
    void setPrivateStatus(int idService, int status);
    Map getAccount();
    void requestAvatar(int idService, String uin);
}

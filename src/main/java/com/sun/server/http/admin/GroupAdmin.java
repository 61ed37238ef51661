/*
 * Group administration commands for a realm: list, add and remove groups, and list, add and remove
 * group members. Each method takes the servlet, its output stream and the request properties, and
 * resolves the realm through AdminUtil.getRealm. If that returns null, the method returns without
 * writing any status of its own. Otherwise it performs one realm operation and reports the outcome
 * through servlet.succeed or servlet.fail. The realm's NoSuchGroupException and
 * NoSuchUserException become fixed "does not exist" messages. InUseException passes its own
 * message through.
 */
package com.sun.server.http.admin;

import com.sun.server.http.AdminServlet;
import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.Realm;
import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;

/**
 * The group administration functions.
 */
public class GroupAdmin {
    /**
     * Scratch buffer shared by list and listMembers on this instance; each clears it with
     * setLength(0) before appending, so text from an earlier call never reaches the output.
     */
    private StringBuffer sb = new StringBuffer();

    /**
     * Return a list of all the groups in the realm.
     */
    public void list(AdminServlet servlet, ServletOutputStream out,
                     ExProperties g) throws IOException, BadRealmException {
        Realm realm = AdminUtil.getRealm(servlet, out, g);
        // A null realm ends the call here, so neither succeed nor fail is written by this method.
        if (realm == null) {
            return;
        }
        sb.setLength(0);
        Enumeration names = realm.getGroupNames();
        // delim is empty for the first name and a newline afterwards, so groups "a" and "b"
        // produce "a\nb" with no leading or trailing separator; a realm with no groups prints an
        // empty line after the success status.
        String delim = "";
        while(names.hasMoreElements()) {
            sb.append(delim).append((String)names.nextElement());
            delim = "\n";
        }
        // The success status is written before the names, so the list always follows it in the
        // response.
        servlet.succeed(out);
        out.println(sb.toString());
    }

    /**
     * Add a group to the realm.
     */
    public void add(AdminServlet servlet, ServletOutputStream out,
                    ExProperties g) throws IOException, BadRealmException {
        String group = g.getProperty("group");
        Realm realm = AdminUtil.getRealm(servlet, out, g);
        if (realm == null) {
            return;
        }
        try {
            realm.addGroup(group);
            servlet.succeed(out);
        } catch (InUseException ex) {
            // The realm's own message is passed through unchanged as the failure text.
            servlet.fail(out, ex.getMessage());
        }
    }

    /**
     * Remove a group from the realm.
     */
    public void remove(AdminServlet servlet, ServletOutputStream out,
                       ExProperties g) throws IOException, BadRealmException {
        String group = g.getProperty("group");
        Realm realm = AdminUtil.getRealm(servlet, out, g);
        if (realm == null) {
            return;
        }
        try {
            realm.removeGroup(group);
            servlet.succeed(out);
        } catch (NoSuchGroupException ex) {
            servlet.fail(out, "Group " + group + " does not exist");
        } catch (InUseException ex) {
            servlet.fail(out, ex.getMessage());
        }
    }

    /**
     * List the members of a group.
     */
    public void listMembers(AdminServlet servlet, ServletOutputStream out,
                            ExProperties g) throws IOException, BadRealmException {
        String group = g.getProperty("group");
        Realm realm = AdminUtil.getRealm(servlet, out, g);
        if (realm == null) {
            return;
        }
        try {
            // An unknown group name raises NoSuchGroupException, caught below, before anything is
            // written to the buffer or the output.
            Group g1 = realm.getGroup(group);
            sb.setLength(0);
            Enumeration members = g1.members();
            String delim = "";
            while (members.hasMoreElements()) {
                Principal principal = (Principal)members.nextElement();
                // Each member is printed with its toString form, one per line, using the same
                // separator scheme as list.
                sb.append(delim).append(principal.toString());
                delim = "\n";
            }
            servlet.succeed(out);
            out.println(sb.toString());
        } catch (NoSuchGroupException ex) {
            servlet.fail(out, "Group " + group + " does not exist");
        }
    }

    /**
     * Add a user to a group.
     */
    public void addMember(AdminServlet servlet, ServletOutputStream out,
                          ExProperties g) throws IOException, BadRealmException {
        String group = g.getProperty("group");
        String user = g.getProperty("user");
        Realm realm = AdminUtil.getRealm(servlet, out, g);
        if (realm == null) {
            return;
        }

        try {
            // getGroup runs before getUser because the receiver is evaluated first, so when both
            // the group and the user are unknown the group error is reported.
            realm.getGroup(group).addMember(realm.getUser(user));
            servlet.succeed(out);
        } catch (NoSuchUserException ex) {
            servlet.fail(out, "User " + user + " does not exist");
        } catch (NoSuchGroupException ex) {
            servlet.fail(out, "Group " + group + " does not exist");
        }
    }

    /**
     * Remove a user from a group.
     */
    public void removeMember(AdminServlet servlet, ServletOutputStream out,
                             ExProperties g) throws IOException, BadRealmException {
        String group = g.getProperty("group");
        String user = g.getProperty("user");
        Realm realm = AdminUtil.getRealm(servlet, out, g);
        if (realm == null) {
            return;
        }
        try {
            // As in addMember, the group lookup happens before the user lookup, so a missing group
            // takes precedence in the failure message.
            realm.getGroup(group).removeMember(realm.getUser(user));
            servlet.succeed(out);
        } catch (NoSuchUserException ex) {
            servlet.fail(out, "User " + user + " does not exist");
        } catch (NoSuchGroupException ex) {
            servlet.fail(out, "Group " + group + " does not exist");
        }
    }
}

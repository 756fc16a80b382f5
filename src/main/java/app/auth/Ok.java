/*
 * Holds a JSON body as a ReplyState value whose equality, hash and string form all come from that
 * body.
 */
package app.auth;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Ok implements ReplyState {
    public final JSONObject body;

    public Ok(JSONObject body) {
        this.body = body;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ok)) {
            return false;
        }
        Ok other = (Ok) o;
        return Intrinsics.areEqual(body, other.body);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, which treats two null bodies as equal, this throws on a null body.
        return body.hashCode();
    }

    @Override
    public final String toString() {
        return "Ok(body=" + body + ")";
    }
}

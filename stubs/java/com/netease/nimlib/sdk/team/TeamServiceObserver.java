// Stand-in for the NetEase IM SDK (com.netease.nimlib): team observer.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.team.model.Team;

import java.util.List;

public interface TeamServiceObserver {
    // Fires on every change of a team the logged-in account is or was in.
    void observeTeamUpdate(Observer<List<Team>> observer, boolean register);
}

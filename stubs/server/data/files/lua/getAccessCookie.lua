-- Stand-in script of the app's backend (stubs/server): reads the stand-in third-party site's
-- register/login answers, which are JSON like {"ok":1,"session":"..."}.

function checkRegisterSuccess(resp, type)
    return string.find(resp or "", '"ok":1', 1, true) ~= nil
end

function getAccessCookie(resp, type)
    local session = string.match(resp or "", '"session":"([^"]*)"')
    if session == nil then
        return "{}"
    end
    return '{"session":"' .. session .. '"}'
end

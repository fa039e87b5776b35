// Вход по нику: сохранённый ник, соединение (bootstrap), login, logout.
let connected = false;
// bootstrap; первое удачное соединение загружает сборки, онлайн и новости.
async function connect() {
  const ok = await act('connSt', 'bootstrap', {}, 'Соединение с сервером установлено');
  if (ok && !connected) { connected = true; emit('ready'); }
  return ok;
}

(async () => {
  const saved = await act('authSt', 'getSavedNick', {}, '');
  if (saved) $('nick').value = saved.nick || '';
  await connect();
})();

$('loginBtn').onclick = async () => {
  const nick = $('nick').value.trim();
  if (!nick) return say('authSt', 'Введите ник', true);
  if (!await connect()) return;
  const r = await act('authSt', 'login', {nick});
  if (!r) return;
  $('nick').value = r.nick;
  say('authSt', `Вы вошли как ${r.nick} (UUID ${r.uuid})`);
  emit('login', r);
};

$('logoutBtn').onclick = async () => {
  if (await act('authSt', 'logout', {}, 'Вы вышли из аккаунта')) emit('logout');
};

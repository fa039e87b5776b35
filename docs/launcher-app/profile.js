// Профиль игрока и история наказаний.
const hours = s => `${Math.floor(s / 3600)} ч ${Math.floor(s % 3600 / 60)} мин`;

async function loadProfileInfo() {
  const r = await act('infoSt', 'getProfileInfo', {}, '');
  if (!r) return;
  const rows = [['Ник', r.nick], ['UUID', r.uuid], ['Роль', r.role || '—'], ['Лицензия', r.licensed ? 'да' : 'нет'],
    ['Регистрация', fmtDate(r.createdAt)], ['Наиграно', hours(r.playtimeSeconds || 0)],
    ['Сейчас', r.online ? 'в игре' : 'не в игре, был ' + fmtDate(r.lastSeenAt)]];
  $('info').replaceChildren(...rows.map(([k, v]) => el('div', {textContent: `${k}: ${v}`})));
}

async function loadPunishments() {
  const r = await act('punSt', 'getPunishments', {}, '');
  if (!r) return;
  if (!r.punishments.length) say('punSt', 'Наказаний нет');
  $('punish').replaceChildren(...r.punishments.map(p => el('li', {textContent:
    `${p.type}: ${p.reason || 'без причины'} (${p.issuedBy || '?'}, ${fmtDate(p.issuedAt)})` +
    (p.active ? ' — действует' : p.liftedAt ? ` — снято: ${p.liftedBy || '?'}, ${fmtDate(p.liftedAt)}` : '')})));
}

$('infoBtn').onclick = loadProfileInfo;
$('punBtn').onclick = loadPunishments;
on('login', () => { loadProfileInfo(); loadPunishments(); });
on('logout', () => { $('info').replaceChildren(); $('punish').replaceChildren(); });
